/*
 * Builds the copy status reply from the activity's shared fields: the command name, lastPath,
 * progress as a decimal and finishFlag, each on its own CRLF-terminated line.
 */
package com.belnenex.emedia.server;

class CopyProgressCommand extends CopyCallbackStub {

    final CopyRateActivity activity;

    CopyProgressCommand(CopyRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("getCopyProgress\r\n")
                .append(activity.lastPath).append("\r\n")
                .append(Integer.toString(activity.progress)).append("\r\n")
                .append(activity.finishFlag).append("\r\n");
        return sb.toString();
    }

}
