package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailMessage

/**
 * What the compose screen starts from: a new message, a reply, a forward
 * or a saved draft.
 */
sealed interface ComposeInit {
  /** Freshly opened compose. */
  data class New(val fromFolder: String) : ComposeInit
  /**
   * Data-class equality compares every field, including original and the all flag.
   */
  data class Reply(val fromFolder: String, val original: MailMessage, val all: Boolean) : ComposeInit
  data class Forward(val fromFolder: String, val original: MailMessage) : ComposeInit
  /** Opened from a saved draft. */
  data class FromDraft(val model: ComposeModel) : ComposeInit
}
