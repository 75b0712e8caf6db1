//20250601
// Log parse script: ScriptManager runs it over one NFC log file when the file rolls over or on
// com.oplus.nfc.action.EXECUTE_SCRIPT. Inputs: log_file (path), is_st ("true" or "false").
// It counts the lines, the NCI packets sent and received, the HCI and card-type records and the
// error lines; a core reset or core generic error notification from the controller asks for the
// log to be uploaded. The value of the last expression is the result, a JSON object.
(function () {
    var out = {error: false, reason: "", need_upload: false, type: "log_parse", report_event: true};
    var counts = {lines: 0, nci_tx: 0, nci_rx: 0, hci: 0, card_type: 0, errors: 0,
            core_reset_ntf: 0, core_generic_error_ntf: 0};
    var reader = null;
    try {
        reader = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(log_file), "UTF-8"));
        var line;
        while ((line = reader.readLine()) != null) {
            counts.lines++;
            // "MM-dd HH:mm:ss.SSS  pid   tid L Tag : message"
            var m = String(line).match(/^\S+ \S+\s+\d+\s+\d+ ([A-Z]) (\S+)\s*: (.*)$/);
            if (!m) {
                continue;
            }
            if (m[1] == "E") {
                counts.errors++;
            }
            if (m[2] == "NfcNci") {
                if (m[3].indexOf("TX ") == 0) {
                    counts.nci_tx++;
                } else if (m[3].indexOf("RX ") == 0) {
                    counts.nci_rx++;
                    var packet = m[3].substring(3);
                    if (packet.indexOf("6000") == 0) {
                        counts.core_reset_ntf++;
                    } else if (packet.indexOf("6007") == 0) {
                        counts.core_generic_error_ntf++;
                    }
                }
            } else if (m[2] == "NfcHci") {
                counts.hci++;
            } else if (m[2] == "NfcCardType") {
                counts.card_type++;
            }
        }
    } catch (e) {
        out.error = true;
        out.reason = String(e.message || e);
    } finally {
        if (reader != null) {
            reader.close();
        }
    }
    out.is_st = is_st == "true";
    out.counts = counts;
    out.need_upload = !out.error && (counts.core_reset_ntf > 0 || counts.core_generic_error_ntf > 0);
    return JSON.stringify(out);
})();
