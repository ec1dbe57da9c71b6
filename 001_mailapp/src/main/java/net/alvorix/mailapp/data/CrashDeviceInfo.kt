package net.alvorix.mailapp.data

/** Device + build context embedded in a crash report (app version, device, OS version). */
data class CrashDeviceInfo(
    val deviceLabel: String,
    val systemLabel: String,
    val appVersionName: String,
    val appVersionCode: Long,
)
