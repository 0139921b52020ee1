/*
 * Shows the app's legal texts in dialogs and records whether the user accepted them. getHtml reads
 * an HTML text from a file in filesDir if one exists; otherwise it uses a raw resource picked by
 * the device language, falling back to "en". getDsgvo merges two such texts and inserts the app
 * name. Acceptance is stored as that merged text plus the version name, and legalAccepted rebuilds
 * the same string to compare, so a changed text or version asks again. updateLegals starts
 * downloads into the same file names that getHtml checks first.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import com.Zenritro.RopulseDM.DownloadFileFromURL
import com.Zenritro.RopulseDM.R
import com.google.gson.Gson
import java.io.File
import java.io.FileReader
import java.net.URL
import java.util.Locale

class LegalHelper{
    companion object {
        /**
         * Name of the file in filesDir that holds the accepted string. It is written and read only
         * through Gson as a JSON string.
         */
        private var acceptedFile = "accepted_checksum.default"

        fun getLastAccepted(context: Context): String {
            try {
                val file = File(context.filesDir, acceptedFile)
                // Any failure lands in the catch and returns an empty string, including the
                // missing file before the first acceptance.
                return FileReader(file).use { Gson().fromJson(it, String::class.java) }
            } catch (e: Exception) {
                return ""
            }
        }

        fun setLastAccepted(context: Context, accepted: String) {
            try {
                val file = File(context.filesDir, acceptedFile)
                file.writeText(Gson().toJson(accepted))
            } catch (e: Exception) {
                // Unlike reading, a failed write is rethrown unchecked, so it surfaces inside the
                // accept button's click handler.
                throw RuntimeException(e)
            }
        }

        /**
         * Every line gets a trailing "\n", even the last. For example, "a\nb" becomes "a\nb\n".
         */
        fun convertStreamToString(input: java.io.InputStreamReader): String {
            val reader = java.io.BufferedReader(input)
            val sb = StringBuilder()

            var line = reader.readLine()
            while (line != null) {
                sb.append(line)
                sb.append("\n")
                line = reader.readLine()
            }
            reader.close()

            return sb.toString()
        }

        //language dependent; a downloaded file wins over the bundled raw resource
        @Suppress("DEPRECATION")
        fun getHtml(context: Context, prefix: String): String {

            // Example: prefix "imprint_" with a German locale gives "imprint_de" and the file
            // "imprint_de.html".
            val localRessource = prefix + Locale.getDefault().language
            val localFile = File(context.filesDir, "$localRessource.html")

            // Once the local file exists, a failed read returns the fallback text rather than
            // trying the raw resource.
            if (localFile.exists()) {
                try {
                    return convertStreamToString(java.io.InputStreamReader(java.io.FileInputStream(localFile), "UTF8"))
                } catch (e: Exception) {
                    return "Generic text because of fail"
                }
            }

            // getIdentifier returns 0 when nothing matches, so a missing language falls back to
            // the "en" resource. If that is missing too, openRawResource throws and the catch
            // returns the fallback text.
            var id = context.resources.getIdentifier(localRessource, "raw", context.packageName)

            if (id == 0) {
                id = context.resources.getIdentifier(prefix + "en", "raw", context.packageName)
            }
            try {
                return convertStreamToString(java.io.InputStreamReader(context.resources.openRawResource(id), "UTF8"))
            } catch (e: Exception) {
                return "Generic text because of fail"
            }
        }

        fun getDsgvo(context: Context): String {
            var dsgvo = getHtml(context, "dsgvo_")
            var items = getHtml(context, "items_")

            // The items text is inserted after the app name has been filled in. A "%appname%"
            // inside the items text therefore stays unreplaced.
            dsgvo = dsgvo.replace("%appname%", context.getString(R.string.app_name))
            return dsgvo.replace("%items%", items)
        }

        fun showDataProtectionDeclaration(context: Context, forceAccept: Boolean = true, whenDone: (Boolean) -> Unit) {

            var builder = AlertDialog.Builder(context)
            var text = getDsgvo(context)
            builder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + text))
            if (forceAccept) {
                builder.setPositiveButton(R.string.accept) { _, _ ->
                    setLastAccepted(context, text + getVersionName(context))
                    whenDone(true)
                }
                builder.setNegativeButton(R.string.decline) { _, _ -> whenDone(false) }
            } else {
                builder.setPositiveButton(R.string.ok) { _, _ -> whenDone(true) }
            }

            var dialog = builder.create()
            // Touching outside does not close the dialog. The builder stays cancelable, though, so
            // the back key can dismiss it without calling whenDone.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        }

        fun showImprint(context: Context) {
            var text = getHtml(context, "imprint_")
            var builder = AlertDialog.Builder(context)
            builder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + text))
            builder.setPositiveButton(R.string.ok) { _, _ -> }
            var dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        }

        fun showLicenses(context: Context, licenses: String) {
            var builder = AlertDialog.Builder(context)
            builder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + licenses))
            builder.setPositiveButton(R.string.ok) { _, _ -> }
            var dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        }

        // the accepted declaration text is stored together with the app version
        fun legalAccepted(context: Context): Boolean {
            // Both sides are rebuilt from files or resources on each call. A newly downloaded text
            // or a new version therefore makes this false.
            return (getLastAccepted(context) == getDsgvo(context) + getVersionName(context))
        }

        fun runIfAccepted(context: Context, forceAccept: Boolean = true, closure: () -> Unit) {
            // The closure runs only after the positive button; declining or dismissing the dialog
            // skips it.
            if (!legalAccepted(context)) {
                showDataProtectionDeclaration(context, forceAccept) { accepted ->
                    if (accepted) {
                        closure()
                    }
                }
            } else {
                closure()
            }
        }

        fun getVersionName(context: Context): String {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return pInfo.versionName
            } catch (e: Exception) {
                // On failure, "n/a" becomes part of the stored acceptance string.
                return "n/a"
            }
        }

        fun updateLegals(context: Context, appPath: String) {

            val appPolicyBasePath = "https://legal-storage.example/apps/brands/Brand/$appPath/dataprotection/"
            val commonPolicyBasePath = "https://legal-storage.example/apps/brands/Brand/globaldataprotection/"
            val imprintBasePath = "https://legal-storage.example/apps/brands/Brand/globalimprint/"
            val key = "?SAS_TOKEN_PLACEHOLDER"

            val lang = Locale.getDefault().language

            // These names match what getHtml looks up for the prefixes "dsgvo_", "imprint_" and
            // "items_" with the same language code. Once the downloaded files are in place, they
            // override the bundled resources.
            leach(context, commonPolicyBasePath, "dsgvo_$lang.html", key)
            leach(context, imprintBasePath, "imprint_$lang.html", key)
            leach(context, appPolicyBasePath, "items_$lang.html", key)

        }

        private fun leach(context: Context, baseUrl: String, name: String, key: String) {
            // Passes DownloadFileFromURL the target file and a "_temp" sibling, then calls
            // execute() without waiting for a result.
            DownloadFileFromURL(URL(baseUrl + name + key), File(context.filesDir, name), File(context.filesDir, name + "_temp")).execute()
        }

        fun showAll(context: Context, licenses: String) {
            var list = arrayOf(
                context.getString(R.string.data_protection_declaration),
                context.getString(R.string.imprint)
            ).toMutableList()

            list.add(context.getString(R.string.licenses))

            var builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name) + " " + getVersionName(context))
            // The index follows the list order above: 0 shows the declaration without forced
            // acceptance, 1 the imprint and 2 the licenses.
            builder.setItems(list.toTypedArray<CharSequence>()) { _, which ->
                when (which) {
                    0 -> showDataProtectionDeclaration(context, false) { }
                    1 -> showImprint(context)
                    2 -> showLicenses(context, licenses)
                }
            }
            var dialog = builder.create()
            dialog.show()
        }

    }
}
