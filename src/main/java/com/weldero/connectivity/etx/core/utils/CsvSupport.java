package com.weldero.connectivity.etx.core.utils;

import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.model.reporting.TopUser;
import com.weldero.connectivity.etx.utils.csv.CsvOut;

/**
 * CSV rows (ending in CRLF) of the report downloads. Dates are written in UTC.
 */
public final class CsvSupport {

    private static final String EOL = "\r\n";

    public static final String[] SESSION_HEADER = { "SessionId", "ProfileId", "UserId", "UserName", "State",
            "StateCode", "Action", "TimeStart", "TimeEnd", "TimeFinal", "SessionStart", "SessionEnd", "SessionFinal",
            "TotalActive", "TotalIdle", "TotalSuspended", "Licenses" };

    public static final String[] LICENSE_HEADER = { "Id", "Type", "Host", "Description", "Version", "StartDate",
            "EndDate", "Count", "DaysLeft", "AllocationType" };

    public static final String[] TOPUSERS_HEADER = { "User" };

    private CsvSupport() {
    }

    public static String headerRow(String[] header) {
        return new CsvOut().writeFields(header) + EOL;
    }

    /** text as one CSV field, quoted when needed; a trailing line break stays outside the quotes. */
    public static String escape(String text) {
        String eol = text.endsWith("\r\n") ? "\r\n" : text.endsWith("\n") ? "\n" : "";
        CsvOut out = new CsvOut();
        out.writeField(text.substring(0, text.length() - eol.length()));
        return out + eol;
    }

    public static String formatSession(SessionEvent e) {
        CsvOut out = new CsvOut();
        out.writeFields(str(e.getXsessionId()), str(e.getXappId()), str(e.getUserId()), e.getUserName(),
                str(e.getState()));
        out.writeField(e.getStateCode());
        out.writeField(str(e.getAction()));
        out.writeField(e.getTimeStart());
        out.writeField(e.getTimeEnd());
        out.writeField(e.getTimeFinal());
        out.writeField(e.getTimeSessionStart());
        out.writeField(e.getTimeSessionEnd());
        out.writeField(e.getTimeSessionFinal());
        out.writeField(e.getTotalActive());
        out.writeField(e.getTotalIdle());
        out.writeField(e.getTotalSuspended());
        out.writeField(e.getLicenses());
        return out + EOL;
    }

    public static String formatLicense(LicenseData l) {
        CsvOut out = new CsvOut();
        out.writeFields(str(l.getId()), str(l.getType()), l.getHost(), l.getDescription(), l.getVersion());
        out.writeField(l.getStartDate());
        out.writeField(l.getEndDate());
        out.writeField(l.getCount());
        out.writeField(l.getDaysLeft());
        out.writeField(str(l.getAllocationType()));
        return out + EOL;
    }

    public static String formatTopusers(TopUser user) {
        return new CsvOut().writeFields(user.getName()) + EOL;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
