package com.belnenex.emedia.server;

class DocumentServerListener extends ServerListener {

    final DocumentActivity activity;

    DocumentServerListener(DocumentActivity activity) {
        this.activity = activity;
    }

    /**
     * Same four CRLF-terminated lines as CopyProgressCommand: command, file name, percent, status.
     */
    @Override
    public String getStatus() {
        return "getCopyProgress\r\n" + activity.statusText + "\r\n" + activity.progressValue + "\r\n"
                + activity.finishState + "\r\n";
    }
}
