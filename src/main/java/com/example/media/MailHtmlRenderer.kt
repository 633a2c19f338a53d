/*
 * Prepares an email's HTML body for display by removing script and style blocks and placing what
 * remains inside a full HTML document with a fixed dark stylesheet. The viewport meta fits the
 * page to the screen width. Every rule is marked !important so it outranks inline styles left in
 * the message, and the universal max-width rule keeps wide images and tables inside the screen.
 */
package com.example.media

object MailHtmlRenderer {

    fun prepareHtml(html: String): String {
        // [^>]* allows attributes on the opening tag, [\s\S]*? spans newlines lazily so each block
        // ends at its own closing tag, and IGNORE_CASE also catches forms such as <SCRIPT>. For
        // example, "<style>a{}</style><p>x</p><style>b{}</style>" leaves "<p>x</p>".
        val cleaned = html
            .replace(Regex("<script[^>]*>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<style[^>]*>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
            .trim()
        // The trimmed body is inserted as is, without escaping. trimIndent strips the common
        // leading indentation of the template. overflow-wrap anywhere lets long unbroken strings
        // such as URLs wrap, and the link rules restyle anchors and their children together.
        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1">
              <meta name="color-scheme" content="dark">
              <style>
                html, body {
                  margin: 0 !important;
                  padding: 0 !important;
                  background: #1F1F1F !important;
                  color: #F2F2F2 !important;
                  font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif !important;
                  font-size: 16px !important;
                  line-height: 1.65 !important;
                  word-wrap: break-word !important;
                  overflow-wrap: anywhere !important;
                }
                * {
                  max-width: 100% !important;
                  box-sizing: border-box !important;
                }
                p, div, span, td, th, li, h1, h2, h3, h4, h5, h6, font, pre, label, strong, em, b, i {
                  color: #F2F2F2 !important;
                  background: transparent !important;
                  background-color: transparent !important;
                }
                a, a * {
                  color: #E8D5A3 !important;
                  text-decoration: underline !important;
                }
                hr {
                  border: none !important;
                  border-top: 1px solid #444 !important;
                  margin: 16px 0 !important;
                }
                img {
                  height: auto !important;
                  border-radius: 6px !important;
                }
                blockquote {
                  border-left: 3px solid #C9A962 !important;
                  margin: 10px 0 !important;
                  padding: 4px 0 4px 12px !important;
                  color: #CCCCCC !important;
                }
                table {
                  border-collapse: collapse !important;
                  width: 100% !important;
                }
                td, th {
                  border: 1px solid #3A3A3A !important;
                  padding: 8px !important;
                  vertical-align: top !important;
                }
                pre, code {
                  white-space: pre-wrap !important;
                  font-family: monospace !important;
                  background: #161616 !important;
                  padding: 8px !important;
                  border-radius: 6px !important;
                }
              </style>
            </head>
            <body>$cleaned</body>
            </html>
        """.trimIndent()
    }
}
