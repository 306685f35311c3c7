/*
 * Wraps HttpURLConnection in static helpers for HTTP POST, GET and file download. post hands off
 * to cookiePost, which turns an optional cookie into a header map for customPost. customPost sends
 * the body and returns the response text together with the Set-Cookie header. get reads a page
 * line by line, and download buffers the whole response in memory through readStream before
 * writing it to disk. Each call opens its own connection, and no state is kept between calls.
 */
package talrezo.internet

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class Internet {
    companion object {
        @JvmField
        val MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; CHE-TL00H Build/HonorCHE-TL00H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.84 Mobile Safari/537.36"
        @JvmField
        val COMPUTER_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36"
        fun post(url: String, data: String = "", isJson: Boolean = false): String {
            // Index 0 holds the body, so the cookie at index 1 is dropped.
            return cookiePost(url, data, null, isJson)[0]
        }

        fun cookiePost(url: String, data: String = "", cookie: String? = null, isJson: Boolean = false): Array<String> {
            val map = HashMap<String, String>()
            if(cookie != null) {
                map.put("Cookie", cookie)
            }
            // isJson picks the media subtype; true makes customPost send "application/json;
            // charset=UTF-8".
            return customPost(url, data, map, if(isJson) "json" else "x-www-form-urlencoded")
        }

        // Returns the response body and the Set-Cookie header ("" when absent).
        fun customPost(url: String, data: String = "", args: Map<String, String>? = null, application: String = "x-www-form-urlencoded", charset: String = "UTF-8"): Array<String> {
            val urlObj = URL(url)
            val connection = urlObj.openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.doInput = true
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // With the defaults this header reads "application/x-www-form-urlencoded;
            // charset=UTF-8".
            connection.setRequestProperty("Content-Type", "application/" + application + "; charset=" + charset)
            if(args != null){
                for((key, value) in args){
                    // addRequestProperty appends a value instead of replacing one, so a key
                    // already set, such as Content-Type, gains a second value.
                    connection.addRequestProperty(key, value)
                }
            }
            connection.connect()

            val output = DataOutputStream(connection.outputStream)
            // The body is encoded with the same charset named in the Content-Type header.
            output.write(data.toByteArray(charset(charset)))

            output.flush()
            output.close()

            // The reply is decoded with the platform default charset, not the charset parameter.
            val input = BufferedReader(InputStreamReader(connection.inputStream))
            var result = StringBuffer("")
            var length: Int
            var buffer = CharArray(1024)
            // The loop reads up to 1024 chars at a time until read returns -1 at end of stream.
            while(true){
                length = input.read(buffer)
                if(length == -1){
                    break
                }
                result.append(String(buffer, 0, length))
            }
            input.close()
            // getHeaderField yields a single value even if the reply carries several Set-Cookie
            // headers.
            val cookie = connection.getHeaderField("Set-Cookie")
            return arrayOf(result.toString(), cookie ?: "")
        }

        fun get(url: String): String? {
            try {
                val url = URL(url)

                val connection = (url.openConnection() as? HttpURLConnection)!!

                val input = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String
                var html = ""
                while (true) {
                    // readLine strips line terminators, so a reply of "a\nb" comes back as "ab".
                    line = input.readLine() ?: break
                    html += line
                }

                return html
            } catch(e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        fun download(url: String, savePath: String): Boolean {
            val myUrl = URL(url)
            val conn = myUrl.openConnection()
            // A connection that is not HTTP, such as one for a file: URL, returns false without
            // reading anything.
            if (conn is HttpURLConnection) {
                val stream = conn.inputStream
                val data = readStream(stream)
                val file = File(savePath)
                // Parent folders are created only when the file is missing, and FileOutputStream
                // overwrites an existing file.
                if (!file.exists()) {
                    file.parentFile?.mkdirs()
                    file.createNewFile()
                }
                val output = FileOutputStream(file)
                output.write(data)
                output.close()
                stream.close()
                return true
            }
            return false
        }

        /**
         * Copies the whole stream into memory in chunks of up to 1024 bytes and leaves closing the
         * input to the caller.
         */
        private fun readStream(input: InputStream): ByteArray {
            val buffer = ByteArray(1024)
            var length = 0
            val output = ByteArrayOutputStream()
            while (true) {
                length = input.read(buffer)
                if (length != -1) {
                    output.write(buffer, 0, length)
                    continue
                }
                break
            }
            output.close()
            return output.toByteArray()
        }
    }
}
