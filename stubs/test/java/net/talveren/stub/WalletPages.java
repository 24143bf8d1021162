/*
 * Stand-in for pages of the platform's billing servers, which cannot be had here: the wallet's
 * purchase history page with its stylesheet (the files the wallet resource list names; the app
 * fills the page through its functions localize, hideCollation, appendItem and updateSeeMore, and
 * the page sends "see_more" and "contact_for_deposit" back through GreeCommand) and the help desk's
 * contact form. PlatformServer serves them.
 */
package net.talveren.stub;

public final class WalletPages {
    public static final String HISTORY_HTML = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            <link rel="stylesheet" href="history.css">
            <script>
            var next = null;
            function localize(texts) {
              for (var id in texts) { var e = document.getElementById(id); if (e) e.textContent = texts[id]; }
            }
            function hideCollation() { document.getElementById('collation').className = 'hidden'; }
            function appendItem(item) {
              var row = document.createElement('div');
              row.className = 'list-item';
              ['title', 'status', 'date'].forEach(function (key) {
                var e = document.createElement('span'); e.textContent = item[key]; row.appendChild(e);
              });
              var contact = document.createElement('button');
              contact.textContent = item['button-title'];
              contact.onclick = function () { send('contact_for_deposit', {id: item.id}); };
              row.appendChild(contact);
              document.getElementById('container').appendChild(row);
            }
            function updateSeeMore(offset, limit, hasMore) {
              next = hasMore ? {offset: offset, limit: limit} : null;
              document.getElementById('see-more').className = hasMore ? 'list-item more center' : 'hidden';
              document.getElementById('see-more-loading-message').className = 'hidden';
            }
            function seeMore() {
              if (next) {
                document.getElementById('see-more-loading-message').className = '';
                send('see_more', next);
                next = null;
              }
            }
            function send(command, params) { GreeCommand.sendCommand(command, JSON.stringify(params)); }
            </script></head>
            <body>
            <div id="collation"><p id="collation-message"></p><button id="collation-button"></button></div>
            <h2 id="sub-title"></h2><p id="sub-message"></p>
            <div id="container"></div>
            <div id="see-more" class="hidden" onclick="seeMore()"><span id="see-more-message"></span>
            <span id="see-more-loading-message" class="hidden"></span></div>
            </body></html>
            """;

    public static final String HISTORY_CSS = """
            body { font-family: sans-serif; margin: 0; }
            .list-item { padding: 8px; border-bottom: 1px solid #ccc; }
            .list-item span { display: block; }
            .more { color: #0066cc; }
            .center { text-align: center; }
            .hidden { display: none; }
            """;

    private WalletPages() {
    }

    /** The contact form; it names the order when the inquiry came with that order's receipt. */
    public static String helpForm(String orderId) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + "<form method=\"post\" action=\"/?action=form&amp;step=confirm\">"
                + (orderId == null ? "" : "<p>Order " + orderId + "</p><input type=\"hidden\" name=\"order_id\" value=\""
                        + orderId + "\">")
                + "<textarea name=\"inquiry\"></textarea><button>Send</button></form></body></html>";
    }
}
