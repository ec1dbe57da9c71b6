/*
 * Maps symbolic names to plain Int identifiers, grouped by kind into nested objects. `string`
 * holds 264 keys numbered 1 to 264 in order, and `drawable` holds two keys numbered from 10001, so
 * no value is shared between the groups and an Int alone picks out one entry. Every member is a
 * `const val`, so the compiler copies the number into each place that uses it instead of reading a
 * field at run time. A changed value therefore only reaches code that is recompiled. The objects
 * hold no mutable state and need no setup or call order.
 */
package net.alvorix.mailapp

/**
 * Has no members of its own beyond the two nested objects, so callers always name an entry through
 * its group, as in `R.string.app_name` or `R.drawable.mail_mark`.
 */
object R {
    /**
     * The values run from 1 to 264 with no gaps and no repeats, each one higher than the entry
     * above it. A name's value is therefore its position in this list: `app_name` comes first and
     * gets 1, and `cancel` comes fifth and gets 5. An entry appended after the last one would take
     * 265 to keep that pattern.
     */
    object string {
        const val app_name = 1
        const val notification_channel_new_mail = 2
        const val notification_channel_new_mail_desc = 3
        const val try_again = 4
        const val cancel = 5
        const val back = 6
        const val close = 7
        const val save = 8
        const val delete = 9
        const val rename = 10
        const val create = 11
        const val undo = 12
        const val settings = 13
        const val more_actions = 14
        const val loading = 15
        const val offline_saved_folders = 16
        const val offline_banner_list = 17
        const val offline_banner_read = 18
        const val saved_time_today = 19
        const val saved_time_date = 20
        const val notify_explainer_title = 21
        const val notify_explainer_body = 22
        const val notify_explainer_allow = 23
        const val notify_explainer_not_now = 24
        /**
         * Numbers follow position in the list, not topic. The keys that start with `folders_` or
         * `folder_` take 25 to 43 here, and later folder-related names such as
         * `folder_options_short` sit much further down at 248.
         */
        const val folders_shared_section = 25
        const val folders_empty_title = 26
        const val folders_empty_body = 27
        const val folders_error_title = 28
        const val compose_new_message = 29
        const val unread_count = 30
        const val folder_new = 31
        const val folder_new_title = 32
        const val folder_new_hint = 33
        const val folder_new_explainer = 34
        const val folder_rename_title = 35
        const val folder_rename_hint = 36
        const val folder_rename_explainer = 37
        const val folder_delete_title = 38
        const val folder_delete_body_unknown = 39
        const val folder_options = 40
        const val folder_created = 41
        const val folder_renamed = 42
        const val folder_deleted = 43
        const val snoozed_returned = 44
        const val search_hint_this_folder = 45
        const val search_hint_all_folders = 46
        const val search_filter_all = 47
        const val search_filter_unread = 48
        const val search_filter_starred = 49
        const val search_filter_attachments = 50
        /**
         * Names that differ only by a short suffix are separate keys with unrelated spacing. For
         * example, `search_scope_all` is 51 and `search_scope_some_failed` is 52, while
         * `search_none` is 54.
         */
        const val search_scope_all = 51
        const val search_scope_some_failed = 52
        const val search_results_capped = 53
        const val search_none = 54
        const val search_none_body = 55
        const val recent_searches = 56
        const val clear_search = 57
        const val messages_empty_title = 58
        const val messages_empty_body = 59
        const val messages_error_title = 60
        const val thread_count = 61
        const val thread_expand = 62
        const val thread_collapse = 63
        const val star = 64
        const val unstar = 65
        const val has_attachment = 66
        const val archived_snackbar = 67
        const val deleted_snackbar = 68
        const val message_moved_snackbar = 69
        const val read_view_formatted = 70
        const val read_view_plain = 71
        const val read_images_blocked = 72
        const val read_load_images = 73
        const val read_always_load_sender = 74
        const val read_images_loaded = 75
        const val read_attachments = 76
        const val attachment_save = 77
        const val attachment_saved = 78
        const val attachment_save_failed = 79
        const val attachment_open_failed = 80
        const val read_mark_unread = 81
        const val read_mark_read = 82
        const val read_move_to = 83
        const val read_archive = 84
        const val read_delete = 85
        const val read_delete_permanent = 86
        const val read_reply = 87
        const val read_reply_all = 88
        const val read_forward = 89
        const val snooze = 90
        const val snooze_title = 91
        const val snooze_later_today = 92
        const val snooze_tomorrow = 93
        const val snooze_next_week = 94
        const val snooze_explainer = 95
        const val snoozed_snackbar = 96
        const val snooze_failed = 97
        const val to_label = 98
        const val cc_label = 99
        const val compose_to = 100
        const val compose_cc = 101
        const val compose_bcc = 102
        const val compose_add_cc = 103
        const val compose_add_bcc = 104
        const val compose_subject = 105
        const val compose_body = 106
        const val compose_send = 107
        const val compose_attach = 108
        const val compose_attach_camera = 109
        const val compose_save_draft = 110
        const val compose_discard = 111
        const val compose_discard_title = 112
        const val compose_discard_body = 113
        const val compose_keep_editing = 114
        const val compose_draft_saved = 115
        const val compose_sent = 116
        const val compose_undo_window = 117
        const val compose_error_recipient = 118
        const val compose_sending = 119
        /**
         * The first run of `settings_` keys takes 120 to 158. Further `settings_` keys appear
         * again from 181 onward, so a range check such as 120..158 would not cover every settings
         * key.
         */
        const val settings_account = 120
        const val settings_server_line = 121
        const val settings_notifications = 122
        const val settings_notifications_on = 123
        const val settings_notifications_off = 124
        const val settings_notifications_explainer = 125
        const val settings_permission_missing = 126
        const val settings_permission_grant = 127
        const val settings_checks = 128
        const val settings_checks_manual = 129
        const val settings_checks_minutes = 130
        const val settings_undo_send = 131
        const val settings_undo_off = 132
        const val settings_undo_seconds = 133
        const val settings_undo_explainer = 134
        const val settings_signatures = 135
        const val settings_signature_personal = 136
        const val settings_signature_shared = 137
        const val settings_signature_hint = 138
        const val settings_signature_saved = 139
        const val settings_cache = 140
        const val settings_cache_size = 141
        const val settings_cache_clear = 142
        const val settings_cache_cleared = 143
        const val settings_cache_explainer = 144
        const val settings_storage = 145
        const val settings_storage_line = 146
        const val settings_storage_unlimited = 147
        const val settings_lock = 148
        const val settings_lock_on = 149
        const val settings_lock_off = 150
        const val settings_pin_set = 151
        const val settings_pin_change = 152
        const val settings_pin_remove = 153
        const val settings_sign_out = 154
        const val settings_about = 155
        const val settings_about_tagline = 156
        const val settings_about_version = 157
        const val settings_about_server = 158
        /**
         * The `signin_` keys take 159 to 168 in this block. More keys with the same prefix follow
         * at 202 to 208.
         */
        const val signin_title = 159
        const val signin_subtitle = 160
        const val signin_address = 161
        const val signin_password = 162
        const val signin_button = 163
        const val signin_advanced = 164
        const val signin_host = 165
        const val signin_imap_port = 166
        const val signin_smtp_port = 167
        const val signin_failed = 168
        const val lock_title = 169
        const val lock_subtitle = 170
        const val lock_unlock = 171
        const val lock_pin_hint = 172
        const val lock_pin_wrong = 173
        const val lock_biometric = 174
        const val lock_unlock_biometrics = 175
        const val lock_unlock_pin = 176
        const val lock_body = 177
        const val lock_biometric_unavailable = 178
        const val lock_pin_mismatch = 179
        const val lock_use_pin = 180
        /**
         * From here the list goes back over topics that already have keys above. As a result,
         * `settings_account` is 120 but `settings_account_line` is 181, and the two are not
         * neighbours in number.
         */
        const val settings_account_line = 181
        const val settings_checks_explainer = 182
        const val settings_checks_hour = 183
        const val settings_checks_manual_long = 184
        const val settings_lock_line = 185
        const val settings_lock_explainer = 186
        const val settings_pin_dialog_title = 187
        const val settings_pin_explainer = 188
        const val settings_pin_new = 189
        const val settings_pin_repeat = 190
        const val settings_pin_save = 191
        const val settings_pin_short = 192
        const val settings_pin_mismatch = 193
        const val settings_pin_set_note = 194
        const val settings_pin_removed_note = 195
        const val settings_pin_removed_lock_note = 196
        const val settings_signout_explainer = 197
        const val settings_signout_title = 198
        const val settings_signout_body = 199
        const val settings_signout_stay = 200
        const val settings_about_line = 201
        /**
         * `signin_subtitle_long` is 202 while `signin_subtitle` is 160. The two are distinct
         * constants, and neither value can be derived from the other.
         */
        const val signin_subtitle_long = 202
        const val signin_advanced_hide = 203
        const val signin_advanced_explainer = 204
        const val signin_host_label = 205
        const val signin_imap_label = 206
        const val signin_smtp_label = 207
        const val signin_privacy_line = 208
        const val logo_description = 209
        /**
         * The compose titles take 210 to 213. They come after the earlier `compose_` keys, which
         * use 29 and 100 to 119, and the later `compose_` keys continue up to 229.
         */
        const val compose_title_new = 210
        const val compose_title_reply = 211
        const val compose_title_forward = 212
        const val compose_title_draft = 213
        const val compose_sending_as = 214
        const val compose_add_cc_bcc = 215
        const val compose_saving = 216
        const val compose_draft_saved_long = 217
        const val compose_discard_title_long = 218
        const val compose_discard_body_draft = 219
        const val compose_discard_body_new = 220
        const val compose_keep_writing = 221
        const val compose_back_discard = 222
        const val compose_attach_cap = 223
        const val compose_attach_read_error = 224
        /**
         * The `read_` keys at 230 to 239 follow the earlier `read_` run of 70 to 94. The two runs
         * are separated by unrelated keys.
         */
        const val compose_error_no_recipient = 225
        const val compose_error_bad_address = 226
        const val compose_attach_file = 227
        const val compose_remove_attachment = 228
        const val compose_photo_name = 229
        const val read_back_list = 230
        const val read_from = 231
        const val read_to = 232
        const val read_cc = 233
        const val read_date = 234
        const val read_block_images = 235
        const val read_images_note = 236
        const val read_move_loading = 237
        const val read_move_reload = 238
        const val read_open_attachment = 239
        const val attachment_label = 240
        const val attachment_preview = 241
        const val list_back_folders = 242
        const val list_search_folder = 243
        const val list_search_run = 244
        const val list_search_label = 245
        const val list_none_search = 246
        const val list_none_yet = 247
        const val folder_options_short = 248
        const val snooze_back_at = 249
        /**
         * The `notif_` keys form one unbroken run from 250 to 256.
         */
        const val notif_new_one = 250
        const val notif_new_many = 251
        const val notif_in_inbox = 252
        const val notif_from = 253
        const val notif_from_others = 254
        const val notif_fallback_title = 255
        const val notif_no_subject = 256
        /**
         * The keys with `desktop` in their names sit between 257 and 260, beside the
         * `about_storage_` pair at 261 and 262.
         */
        const val lock_body_desktop = 257
        const val settings_lock_explainer_desktop = 258
        const val desktop_notifications_body = 259
        const val desktop_checks_note = 260
        const val about_storage_os = 261
        const val about_storage_fallback = 262
        const val settings_reduce_motion = 263
        /**
         * This is the last and highest string value, 264. Any entry added after it would keep the
         * sequence unbroken by taking the next number.
         */
        const val settings_reduce_motion_body = 264
    }

    /**
     * Starts its own range at 10001, well above the 264 string values. Because the two groups
     * never overlap, an Int taken from either group is never mistaken for one from the other.
     */
    object drawable {
        /**
         * The two values here are 10001 and 10002, which are consecutive, as the string values
         * are.
         */
        const val sentinel_logo = 10001
        const val mail_mark = 10002
    }
}
