/*
 * Forwards contact and looked-up-user calls to the shared DemoDBManager, so they act on the
 * current IM user's database. The constructor's context is not kept.
 */
package com.talrarex.tmi.db;

import android.content.Context;

import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.domain.RobotUser;

import java.util.List;
import java.util.Map;

/** The contacts and the looked-up users of the current IM user, in DemoDBManager's database. */
public class UserDao {

    public UserDao(Context context) {
    }

    /**
     * Saves the users one by one: an existing username is overwritten, and contacts that are not
     * in the list stay in the table.
     */
    public void saveContactList(List<EaseUser> users) {
        DemoDBManager.getInstance().saveContactList(users);
    }

    public void saveContact(EaseUser user) {
        DemoDBManager.getInstance().saveContact(user);
    }

    public Map<String, EaseUser> getContactList() {
        return DemoDBManager.getInstance().getContactList();
    }

    public void saveRobot(RobotUser robot) {
        DemoDBManager.getInstance().saveRobot(robot);
    }

    public Map<String, RobotUser> getRobotList() {
        return DemoDBManager.getInstance().getRobotList();
    }
}
