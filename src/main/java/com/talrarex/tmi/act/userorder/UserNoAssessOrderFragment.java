package com.talrarex.tmi.act.userorder;

/**
 * Lists the user's orders with status 3 (finished, to assess), each row marked "去评价"; the rest as
 * UserNoPayOrderFragment has it.
 */
public class UserNoAssessOrderFragment extends UserNoPayOrderFragment {

    @Override
    protected String status() {
        return "3";
    }

    @Override
    protected String operation() {
        return "去评价";
    }
}
