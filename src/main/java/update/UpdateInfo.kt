/*
 * One update record; versionCode is the field compared against the installed build.
 */
package update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val forced: Boolean,
    val apkUrl: String
)
