/*
 * Manages one named Sieve script on the user's mail server through the ManageSieve line protocol
 * over a TLS socket. Each public call runs on the IO dispatcher, opens a fresh session with
 * withSession (greeting, login, work, logout) and wraps any failure in a Result. Rule edits fetch
 * the script with LISTSCRIPTS and GETSCRIPT, let MailSieveScript parse and rebuild it, then either
 * upload it with PUTSCRIPT and SETACTIVE or deactivate and delete it when nothing is left. Every
 * command goes through sendCommand, which reads lines up to an OK, NO or BYE status line and
 * throws unless that status is accepted.
 */
package com.example.media

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Synchronises the app's Sieve script on the mail server over ManageSieve. */
object MailSieveClient {
    /**
     * The ManageSieve port; TLS is spoken on it from the first byte, see withSession.
     */
    private const val SIEVE_PORT = 4190
    /**
     * The only script name this client reads, writes or deletes.
     */
    private const val SCRIPT_NAME = "dutchbattalion_app"

    /** Reads current rules from the Sieve script on the server. */
    suspend fun listRules(credentials: MailAppCredentials): Result<List<MailRule>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // When the script is not on the server, ensureScriptLoaded returns an empty
                // string, and that empty string is what gets parsed.
                withSession(credentials) { read, write ->
                    val script = ensureScriptLoaded(read, write)
                    MailSieveScript.parseRules(script)
                }
            }
        }

    /** Adds or replaces one rule on the server Sieve script (preserves other rules). */
    suspend fun addRule(
        credentials: MailAppCredentials,
        rule: MailRule,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            withSession(credentials) { read, write ->
                val script = ensureScriptLoaded(read, write)
                val rules = MailSieveScript.parseRules(script).toMutableList()
                // Any rule with the same id is dropped and the new one is appended, so an edited
                // rule moves to the last position.
                rules.removeAll { it.id == rule.id }
                rules.add(rule)
                // The old script text is passed to buildScript along with the rule list;
                // uploadScript removes the old copy before writing.
                uploadScript(read, write, MailSieveScript.buildScript(rules, script))
            }
        }
    }

    /** Removes one rule from the server Sieve script. */
    suspend fun deleteRule(
        credentials: MailAppCredentials,
        ruleId: String,
    ): Result<Unit> = deleteRuleById(credentials, ruleId)

    /** Writes the full script built from forwarding, sender lists and sort rules; removes it when empty. */
    suspend fun syncAllRules(
        credentials: MailAppCredentials,
        forwardEnabled: Boolean,
        forwardAddress: String,
        trustedSenders: List<String>,
        blockedSenders: List<String>,
        sortRules: List<MailRule>,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The script is built only from the arguments; the server's current script is not read
            // first and is replaced or removed.
            withSession(credentials) { read, write ->
                val full = MailSieveScript.buildFullScript(
                    forwardEnabled = forwardEnabled,
                    forwardAddress = forwardAddress,
                    trustedSenders = trustedSenders,
                    blockedSenders = blockedSenders,
                    sortRules = sortRules,
                )
                if (full.isBlank()) {
                    deleteScriptIfPresent(read, write)
                } else {
                    uploadScript(read, write, full)
                }
            }
        }
    }

    private suspend fun deleteRuleById(
        credentials: MailAppCredentials,
        ruleId: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            withSession(credentials) { read, write ->
                val script = ensureScriptLoaded(read, write)
                // An id that is not present leaves the list unchanged, and the script is still
                // rebuilt and uploaded.
                val rules = MailSieveScript.parseRules(script).filterNot { it.id == ruleId }
                val full = MailSieveScript.buildScript(rules, script)
                // When nothing remains, the script is deleted instead of an empty one being
                // uploaded.
                if (full.isBlank()) {
                    deleteScriptIfPresent(read, write)
                } else {
                    uploadScript(read, write, full)
                }
            }
        }
    }

    private fun ensureScriptLoaded(read: BufferedReader, write: PrintWriter): String {
        // Presence is a substring check on the whole LISTSCRIPTS reply; without a match no
        // GETSCRIPT is sent and the caller gets an empty string.
        val listResponse = sendCommand(write, read, "LISTSCRIPTS")
        if (!listResponse.contains(SCRIPT_NAME)) return ""
        return readScript(read, write)
    }

    private fun readScript(read: BufferedReader, write: PrintWriter): String {
        write.print("GETSCRIPT \"$SCRIPT_NAME\"\r\n")
        write.flush()
        val first = readResponseLine(read)
        // The script body arrives as a {length} literal followed by that many UTF-8 bytes.
        val literal = Regex("\\{(\\d+)\\}").find(first)
        if (literal != null) {
            val length = literal.groupValues[1].toIntOrNull() ?: 0
            val buffer = CharArray(length)
            var offset = 0
            var bytes = 0
            // Chars are read one at a time and their UTF-8 size is estimated until the literal's
            // byte length is reached: for {6} and "aé€", 'a' counts 1, 'é' (0xE9) 2 and '€'
            // (0x20AC) 3, giving 6. Each half of a surrogate pair counts 2, giving the 4 bytes of
            // a supplementary character.
            while (bytes < length) {
                val charsRead = read.read(buffer, offset, 1)
                // End of stream ends the loop early with whatever was read.
                if (charsRead <= 0) break
                val c = buffer[offset]
                bytes += if (c.code < 0x80) 1 else if (c.code < 0x800 || c.isSurrogate()) 2 else 3
                offset += charsRead
            }
            // Consumes the rest of the line after the literal, then readResponse consumes the
            // status.
            read.readLine()
            readResponse(read)
            return String(buffer, 0, offset)
        }
        // Without a literal, the first line itself is taken as the script and one more line, the
        // status, is consumed.
        readResponseLine(read)
        return first
    }

    private fun uploadScript(read: BufferedReader, write: PrintWriter, content: String) {
        // Any existing copy is deactivated and deleted before the upload.
        deleteScriptIfPresent(read, write)
        val bytes = content.toByteArray(Charsets.UTF_8)
        // {n+} is a non-synchronizing literal, so the body follows at once without waiting for a
        // continuation; n counts UTF-8 bytes, matching the writer's UTF-8 encoding.
        write.print("PUTSCRIPT \"$SCRIPT_NAME\" {${bytes.size}+}\r\n")
        write.print(content)
        write.print("\r\n")
        write.flush()
        val reply = readResponse(read)
        // A refused upload (NO, e.g. a script error) fails here instead of going on to activation.
        // A reason sent as a {n} literal is read into the message.
        if (!reply.startsWith("OK", ignoreCase = true)) {
            // A reply such as NO {42} gives a length of 42, and up to that many chars are read as
            // the reason; otherwise the reply text itself becomes the message.
            val length = Regex("\\{(\\d+)\\}$").find(reply)?.groupValues?.get(1)?.toIntOrNull()
            val reason = length?.let { CharArray(it).let { buffer -> String(buffer, 0, read.read(buffer).coerceAtLeast(0)) } }
            throw IllegalStateException(reason?.trim()?.ifBlank { null } ?: reply.ifBlank { "Sieve-opdracht mislukt" })
        }
        // Activation runs only after an OK upload and throws if the server refuses it.
        sendCommand(write, read, "SETACTIVE \"$SCRIPT_NAME\"")
    }

    private fun deleteScriptIfPresent(read: BufferedReader, write: PrintWriter) {
        // Checks with its own LISTSCRIPTS round trip.
        if (!hasScript(read, write)) return
        // The active script cannot be deleted, so it is deactivated first.
        sendCommand(write, read, "SETACTIVE \"\"")
        // With allowNo, a NO reply to the delete does not throw.
        sendCommand(write, read, "DELETESCRIPT \"$SCRIPT_NAME\"", allowNo = true)
    }

    private fun hasScript(read: BufferedReader, write: PrintWriter): Boolean {
        val listResponse = sendCommand(write, read, "LISTSCRIPTS")
        return listResponse.contains(SCRIPT_NAME)
    }

    private fun <T> withSession(
        credentials: MailAppCredentials,
        block: (BufferedReader, PrintWriter) -> T,
    ): T {
        // Implicit TLS with the platform's default factory; 20 000 ms bounds the connect and each
        // blocking read.
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val socket = factory.createSocket()
        socket.connect(InetSocketAddress(credentials.imapHost, SIEVE_PORT), 20_000)
        socket.soTimeout = 20_000
        val read = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val write = PrintWriter(socket.getOutputStream(), false, Charsets.UTF_8)
        return try {
            // The server greeting is read up to its status line before login.
            readResponse(read)
            login(read, write, credentials)
            block(read, write)
        } finally {
            // Logout and close errors are swallowed, so the caller sees the block's own result or
            // exception.
            try {
                sendCommand(write, read, "LOGOUT")
            } catch (e: Exception) {
            }
            try {
                socket.close()
            } catch (e: Exception) {
            }
        }
    }

    private fun login(
        read: BufferedReader,
        write: PrintWriter,
        credentials: MailAppCredentials,
    ) {
        val user = quoteSieve(credentials.imapUsername)
        val pass = quoteSieve(credentials.imapPassword)
        try {
            // Any failure of LOGIN, including a NO reply, falls back to SASL PLAIN.
            sendCommand(write, read, "LOGIN $user $pass")
        } catch (e: Exception) {
            // The PLAIN message is an empty authorization id, NUL, the username, NUL and the
            // password, Base64 encoded without line breaks.
            val plainToken = "\u0000" + credentials.imapUsername + "\u0000" + credentials.imapPassword
            val token = Base64.encodeToString(plainToken.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            // The token goes along as initial response, so the server answers OK or NO at once.
            sendCommand(write, read, "AUTHENTICATE \"PLAIN\" ${quoteSieve(token)}")
        }
    }

    /**
     * Escapes backslashes before quotes, so the value a"b becomes "a\"b" with surrounding quotes.
     */
    private fun quoteSieve(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun sendCommand(
        write: PrintWriter,
        read: BufferedReader,
        command: String,
        expectOk: Boolean = true,
        allowNo: Boolean = false,
    ): String {
        write.print("$command\r\n")
        write.flush()
        val response = readResponse(read)
        // The status is the last line of the trimmed response, so a script name line followed by
        // OK gives OK.
        val status = response.substringAfterLast('\n')
        val ok = status.startsWith("OK", ignoreCase = true)
        val no = status.startsWith("NO", ignoreCase = true)
        // Throws unless the reply's last line starts with OK, or with NO when allowNo is set.
        if (expectOk && !ok && !(allowNo && no)) {
            throw IllegalStateException(response.ifBlank { "Sieve-opdracht mislukt" })
        }
        return response
    }

    private fun readResponse(read: BufferedReader): String {
        val builder = StringBuilder()
        // End of stream before any line returns an empty string; later, it ends the read with what
        // was collected.
        var line = read.readLine() ?: return ""
        builder.appendLine(line)
        while (!isTerminalLine(line)) {
            line = read.readLine() ?: break
            builder.appendLine(line)
        }
        // Trimming drops the newline added by appendLine, leaving the status as the text after the
        // last newline.
        return builder.toString().trim()
    }

    private fun readResponseLine(read: BufferedReader): String =
        read.readLine() ?: ""

    /**
     * BYE counts as terminal, so a server closing the session does not leave the reader waiting
     * for another line.
     */
    private fun isTerminalLine(line: String): Boolean =
        line.startsWith("OK", ignoreCase = true) ||
            line.startsWith("NO", ignoreCase = true) ||
            line.startsWith("BYE", ignoreCase = true)
}
