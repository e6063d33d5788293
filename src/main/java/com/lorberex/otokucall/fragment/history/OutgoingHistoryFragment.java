/*
 * Supplies the outgoing direction, so the base history list shows only outgoing calls.
 */
package com.lorberex.otokucall.fragment.history;

import com.lorberex.otokucall.utility.CallLogUtil.CallLogDirection;

public class OutgoingHistoryFragment extends BaseHistoryFragment {

    @Override
    protected CallLogDirection getDirection() {
        return CallLogDirection.OUTGOING;
    }

}
