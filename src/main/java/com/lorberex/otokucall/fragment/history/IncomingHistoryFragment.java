/*
 * Supplies the incoming direction, so the base history list shows only incoming calls.
 */
package com.lorberex.otokucall.fragment.history;

import com.lorberex.otokucall.utility.CallLogUtil.CallLogDirection;

public class IncomingHistoryFragment extends BaseHistoryFragment {

    @Override
    protected CallLogDirection getDirection() {
        return CallLogDirection.INCOMING;
    }

}
