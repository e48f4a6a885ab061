package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.UndefinedParameterError;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class LifeStyle_Targeting extends Operator {
    private boolean paramQuestObsMode = false;
    private boolean paramModelMode = false;

    // Dates are in milliseconds; periods are in days (8.64E07 ms per day).
    private List<Integer> getPeriodHistoryIDs(double MinDate, double MaxDate, int PeriodCount, double TheDate,
            int TargetPeriod, int HistoryPeriod) {
        List<Integer> PeriodIDs = new ArrayList<>();
        // Checked first, so observation mode wins over model mode.
        if (paramQuestObsMode) {
            for (int PeriodID = 0; PeriodID < PeriodCount; PeriodID++) {
                // Keeps a period only if the date falls in the H days before its start and that
                // window lies within MinDate..MaxDate.
                if ((TheDate >= (PeriodsDates.get(PeriodID)[0] - HistoryPeriod * 8.64E07))
                        && (TheDate < PeriodsDates.get(PeriodID)[0])
                        && ((PeriodsDates.get(PeriodID)[0]
                         - HistoryPeriod * 8.64E07) >= MinDate)
                        && (PeriodsDates.get(PeriodID)[0] <= MaxDate)) {
                    PeriodIDs.add(PeriodID);
                }
            }
            return PeriodIDs;
        } else if (paramModelMode) {
            for (int PeriodID = PeriodCount - 1; PeriodID >= 0; PeriodID--) {
                // Model mode: a period's history window ends where its target window starts, both
                // bounds inclusive. T=30, H=90, k=0 gives MaxDate-120 to MaxDate-30 days.
                if ((TheDate >= (MaxDate - ((PeriodID + 1) * TargetPeriod + HistoryPeriod) * 8.64E07))
                        && (TheDate <= (MaxDate - (PeriodID + 1) * TargetPeriod * 8.64E07))) {
                    // The loop counts back from MaxDate, so IDs are reversed and ID 0 is the
                    // oldest period.
                    PeriodIDs.add(PeriodCount - 1 - PeriodID);
                }
            }
            return PeriodIDs;
        } else {
            if (TheDate >= MinDate) {
                PeriodIDs.add(0);
            }
            return PeriodIDs;
        }
    }

    private List<Integer> getPeriodTargetIDs(double MinDate, double MaxDate, int PeriodCount, double TheDate,
            int TargetPeriod, int HistoryPeriod) {
        List<Integer> PeriodIDs = new ArrayList<>();
        if (paramModelMode && !paramQuestObsMode) {
            for (int PeriodID = PeriodCount - 1; PeriodID >= 0; PeriodID--) {
                // k=0 covers the last T days up to MaxDate. Inclusive bounds let a boundary date
                // match two periods.
                if ((TheDate >= MaxDate - (PeriodID + 1) * TargetPeriod * 8.64E07)
                        && (TheDate <= MaxDate - PeriodID * TargetPeriod * 8.64E07)) {
                    PeriodIDs.add(PeriodCount - 1 - PeriodID);
                }
            }
            return PeriodIDs;
        } else {
            return PeriodIDs;
        }
    }

    /**
     * Fills an empty parameter with the name of the attribute holding the role. Returns true only
     * when a value was set.
     */
    private boolean setParameterValueAsAttrNameByRole(ExampleSetMetaData md, String roleName, String paramName) {
        try {
            String paramValue = this.getParameterAsString(paramName);
            if ((paramValue == null) || paramValue.equals("")) {
                AttributeMetaData amd = md.getAttributeByRole(roleName);
                if (amd == null) {
                    return false;
                }
                this.setParameter(paramName, amd.getName());
                return true;
            }
        } catch (UndefinedParameterError e) {
            e.printStackTrace();
            this.WriteLog(Level.SEVERE, String.format(
                    "Port metaData change. Set \"%s\" value from role \"%s\" error: %s", paramName, roleName, e.getMessage()));
        }

        return false;
    }

    private List<Double[]> PeriodsDates = null;
}
