package com.example.media

object MailSieveScript {

    fun parseRules(script: String): List<MailRule> {
        if (script.isBlank()) return emptyList()

        // Each match runs from a rule-id marker through the first from-contains test after it to
        // the next closing brace, so one match covers one rule block as buildFullScript writes it.
        val rules = Regex("""# rule-id:([a-zA-Z0-9_-]+)[\s\S]*?if header :contains \"from\" \"($QUOTED)\"[\s\S]*?\}""", RegexOption.IGNORE_CASE)
            .findAll(script)
            .mapNotNull { match ->
                val id = match.groupValues.getOrNull(1).orEmpty()
                // The captured sender is still escaped, so it is unescaped here; for example a\"b
                // becomes a"b.
                val fromContains = unescape(match.groupValues.getOrNull(2).orEmpty())
                if (id.isBlank() || fromContains.isBlank()) return@mapNotNull null

                // The folder is only searched for inside this rule's matched text, so a fileinto
                // in another block is never picked up.
                val fileIntoFolder = fileIntoMatch.find(match.value)?.groupValues?.getOrNull(1)?.let(::unescape)

                val discard = match.value.contains("discard;", ignoreCase = true)
                // A parsed rule either discards or moves to a non-blank folder.
                if (!discard && fileIntoFolder.isNullOrBlank()) return@mapNotNull null

                // When a block has both discard and fileinto, discard wins and the folder is
                // dropped.
                MailRule(
                    id = id,
                    fromContains = fromContains,
                    moveToFolder = if (discard) null else fileIntoFolder,
                    discard = discard
                )
            }

        return rules.toList()
    }

    fun buildFullScript(
        forwardEnabled: Boolean,
        forwardAddress: String,
        trustedSenders: List<String>,
        blockedSenders: List<String>,
        sortRules: List<MailRule>
    ): String {
        val forwardActive = forwardEnabled && forwardAddress.isNotBlank()

        // With nothing to forward, trust, block or sort, the result is an empty script rather than
        // a lone require line.
        if (!forwardActive && trustedSenders.isEmpty() && blockedSenders.isEmpty() && sortRules.isEmpty()) return ""

        return buildString {
            // fileinto is always required, even when no rule files mail into a folder.
            val required = mutableListOf("fileinto")
            // redirect is a core action; only :copy needs an extension, e.g. require
            // ["fileinto", "copy"];
            if (forwardActive) required.add("copy")
            appendLine("require [\"${required.joinToString("\", \"")}\"];")
            appendLine()

            // Trusted senders come first, and their stop ends processing, so no later block
            // applies to them, forwarding included.
            trustedSenders.forEach { sender ->
                appendLine("if header :contains \"from\" \"${escape(sender)}\" {")
                appendLine("  stop;")
                appendLine("}")
                appendLine()
            }

            blockedSenders.forEach { sender ->
                appendLine("if header :contains \"from\" \"${escape(sender)}\" {")
                appendLine("  discard;")
                appendLine("  stop;")
                appendLine("}")
                appendLine()
            }

            // The rule-id marker is what parseRules keys on, so it must directly precede the
            // rule's if block.
            sortRules.forEach { rule ->
                appendLine("# rule-id:${rule.id}")
                appendLine("if header :contains \"from\" \"${escape(rule.fromContains)}\" {")
                // A discard rule writes no stop, so later rules and forwarding are still tested
                // for that mail, while a folder rule stops after filing.
                if (rule.discard) {
                    appendLine("  discard;")
                } else if (!rule.moveToFolder.isNullOrBlank()) {
                    appendLine("  fileinto \"${escape(rule.moveToFolder)}\";")
                    appendLine("  stop;")
                }
                appendLine("}")
                appendLine()
            }

            // Forwarding is written last, so it only reaches mail that no earlier block stopped.
            if (forwardActive) {
                appendLine("if true {")
                appendLine("  redirect :copy \"${escape(forwardAddress)}\";")
                appendLine("}")
                appendLine()
            }
        }
    }

    /** The script with [rules] as its sort rules; forwarding and the sender lists are kept from [current]. */
    fun buildScript(rules: List<MailRule>, current: String = ""): String {
        // The body must be exactly the given actions, so stop; matches trusted blocks but not
        // blocked ones, and discard;\s*stop; skips discard-only sort rules.
        fun senders(actions: String) = Regex("""if header :contains "from" "($QUOTED)" \{\s*$actions\s*\}""")
            .findAll(current).map { unescape(it.groupValues[1]) }.toList()
        // Only the first redirect :copy address is kept, and its presence alone turns forwarding
        // on.
        val forward = Regex("""redirect :copy "($QUOTED)"""").find(current)?.groupValues?.get(1)?.let(::unescape)
        return buildFullScript(
            forwardEnabled = forward != null,
            forwardAddress = forward.orEmpty(),
            trustedSenders = senders("stop;"),
            blockedSenders = senders("""discard;\s*stop;"""),
            sortRules = rules
        )
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again.
     */
    private fun escape(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

    /** Undoes escape: a backslash keeps the character after it. */
    private fun unescape(value: String): String = value.replace(Regex("""\\(.)"""), "$1")

    /** A quoted string's content, escaped quotes and backslashes included. */
    private const val QUOTED = """(?:[^"\\]|\\.)+"""

    private val fileIntoMatch = Regex("""fileinto \"($QUOTED)\"""", RegexOption.IGNORE_CASE)
}
