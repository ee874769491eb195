/*
 * Runs the password steps as sub-tasks, one at a time. executeTask starts a read or a write under
 * a stage, and onDone and onError use that stage to choose the next write, an error event or the
 * end. Between the state read and the user's answer the task sits in STAGE_WAIT, where
 * handleMessage accepts the create or verify request. Every write goes through
 * WriteSuperPasswordTask with a PasswordType. Only a failed state read is passed on through
 * callback.onError; the other failures either return to waiting or end through callback.onDone
 * after an error event.
 */
package unnamed;

import android.os.Message;

/**
 * Keeps the car's password in force. The password characteristic (9f05) reads as one byte, not 0
 * when the car has a password. A password is written to it as READ (0x02 + ASCII), which the car
 * takes to let the app in, or as WRITE (0x00 + ASCII), which the car stores; the car accepts a
 * write with GATT success and refuses it with any other status.
 *
 * In the connect chain: a car without a password asks for a new one (PASSWORD_CREATE_REQUEST),
 * written as WRITE and then as READ; a car with one asks for it (PASSWORD_VERIFY_REQUEST),
 * written as READ. The chain goes on only once the car has accepted; a refusal is reported
 * (ERROR with 20100 to 20104) and the task waits for the next try. Built with the old and the new
 * password, it changes the password of a connected car: the old one as READ, then the new one as
 * WRITE (refusals 20105 to 20108, 20212).
 */
public class PasswordTask extends SingleTask {
    /**
     * These codes are sent by SelfBalancingCar's createPassword, verifyPassword and
     * changePassword. KEY_PASSWORD always holds the new or entered password, and KEY_OLD_PASSWORD
     * matters only for a change.
     */
    public static final int MSG_CREATE_PASSWORD = 1220;
    public static final int MSG_VERIFY_PASSWORD = 1221;
    public static final int MSG_CHANGE_PASSWORD = 1222;
    public static final String KEY_PASSWORD = "attachment.password";
    public static final String KEY_OLD_PASSWORD = "attachment.password.old";

    /**
     * Each stage names the step whose result the next onDone or onError belongs to.
     */
    private static final int STAGE_READ_STATE = 0;
    private static final int STAGE_WAIT = 1;
    private static final int STAGE_CREATE = 2;
    private static final int STAGE_CREATE_LOGIN = 3;
    private static final int STAGE_VERIFY = 4;
    private static final int STAGE_CHANGE_LOGIN = 5;
    private static final int STAGE_CHANGE = 6;

    private String oldPassword;
    private String newPassword;
    /**
     * The result of the state read. It decides which request STAGE_WAIT accepts.
     */
    private boolean passwordSet;

    public PasswordTask() {
    }

    public PasswordTask(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected String taskName() {
        return "PasswordTask";
    }

    @Override
    public void start() {
        // With no new password this is the connect-time flow. The change flow needs both passwords
        // from the two-argument constructor.
        if (newPassword == null) {
            executeTask(new ReadPasswordStateTask(), STAGE_READ_STATE);
        } else if (!isValid(oldPassword)) {
            finishWithError(BleConnection.EventCode.PASSWORD_CHANGE_OLD_PASSWORD_WRONG_VALUE);
        } else if (!isValid(newPassword)) {
            finishWithError(BleConnection.EventCode.PASSWORD_CHANGE_NEW_PASSWORD_WRONG_VALUE);
        } else if (newPassword.equals(oldPassword)) {
            finishWithError(BleConnection.EventCode.PASSWORD_NEW_VALUE_SAME);
        } else {
            // The old password is presented first, so the car must accept it before the new one is
            // stored.
            write(oldPassword, PasswordType.READ, STAGE_CHANGE_LOGIN);
        }
    }

    /**
     * A password is one GATT write: its lead byte and up to 19 printable ASCII characters.
     */
    private static boolean isValid(String password) {
        return password != null && password.matches("[\\x21-\\x7e]{1,19}");
    }

    private void write(String password, PasswordType type, int stage) {
        // connection, stage and task come from SingleTask.
        executeTask(WriteSuperPasswordTask.createWithPasswordType(connection.getProfile(), password, type), stage);
    }

    private void finishWithError(int error) {
        connection.notifyError(error, false);
        // Ends through onDone rather than onError, after the error event has been sent.
        callback.onDone();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (stage != STAGE_WAIT) {
            // Outside STAGE_WAIT, messages go to the running sub-task, if there is one.
            return task != null && super.handleMessage(message);
        }
        // Only the request that fits what the car said is taken: no new password for a car that
        // has one.
        int expected = passwordSet ? MSG_VERIFY_PASSWORD : MSG_CREATE_PASSWORD;
        if (message.what != expected) {
            // Returning false leaves the message for other handlers.
            return false;
        }
        // Only KEY_PASSWORD is read here. sendPassword also puts a null old password, which this
        // path never looks at.
        newPassword = (String) ((MessageAttachment) message.obj).get(KEY_PASSWORD);
        if (!isValid(newPassword)) {
            // An invalid entry keeps the task in STAGE_WAIT so the user can try again, and the
            // message still counts as handled.
            connection.notifyError(passwordSet ? BleConnection.EventCode.PASSWORD_VERIFY_WRONG_VALUE : BleConnection.EventCode.PASSWORD_CREATE_WRONG_VALUE, false);
        } else if (passwordSet) {
            write(newPassword, PasswordType.READ, STAGE_VERIFY);
        } else {
            write(newPassword, PasswordType.WRITE, STAGE_CREATE);
        }
        return true;
    }

    @Override
    public void onDone() {
        switch (stage) {
            case STAGE_READ_STATE:
                passwordSet = ((ReadPasswordStateTask) task).isPasswordSet();
                stage = STAGE_WAIT;
                // The event asks for a password, and nothing more happens until a matching message
                // arrives.
                connection.notifyEvent(passwordSet ? BleConnection.EventKey.PASSWORD_VERIFY_REQUEST : BleConnection.EventKey.PASSWORD_CREATE_REQUEST, null);
                break;
            case STAGE_CREATE:
                // The new password is now stored on the car, so it is presented as READ to get the
                // app in with it.
                write(newPassword, PasswordType.READ, STAGE_CREATE_LOGIN);
                break;
            case STAGE_CHANGE_LOGIN:
                // The car accepted the old password, so the new one is now written as WRITE.
                write(newPassword, PasswordType.WRITE, STAGE_CHANGE);
                break;
            default:
                // STAGE_CREATE_LOGIN, STAGE_VERIFY and STAGE_CHANGE all end here. For example, a
                // successful verify goes straight to callback.onDone.
                callback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        switch (stage) {
            case STAGE_CREATE:
                connection.notifyError(BleConnection.EventCode.PASSWORD_CREATE_FAILED, false);
                // Back to waiting. The car still has no password, so the next message taken is
                // again a create request.
                stage = STAGE_WAIT;
                break;
            case STAGE_CREATE_LOGIN:
                // The password is stored but the car did not let the app in: ask for it again.
                connection.notifyError(BleConnection.EventCode.PASSWORD_CREATE_FAILED_PARTIALLY, false);
                // Once the fresh read finds a password set, STAGE_WAIT accepts only a verify
                // request.
                executeTask(new ReadPasswordStateTask(), STAGE_READ_STATE);
                break;
            case STAGE_VERIFY:
                connection.notifyError(BleConnection.EventCode.PASSWORD_VERIFY_FAILED, false);
                stage = STAGE_WAIT;
                break;
            case STAGE_CHANGE_LOGIN:
                finishWithError(BleConnection.EventCode.PASSWORD_CHANGE_FAILED);
                break;
            case STAGE_CHANGE:
                finishWithError(BleConnection.EventCode.PASSWORD_CHANGE_FAILED_PARTIALLY);
                break;
            default:
                // Reached when the state read fails.
                callback.onError(errorCode);
                break;
        }
    }

    /**
     * Reads whether the car has a password.
     */
    static class ReadPasswordStateTask extends ReadCharacteristicTask {
        ReadPasswordStateTask() {
            super(DataService.SERVICE_UUID, PasswordCharacteristic.CHARACTERISTIC_UUID, ResultCodes.READ_PASSWORD_STATE_FAILED);
        }

        boolean isPasswordSet() {
            // The read leaves its result in spec, which for this characteristic is a
            // BoolCharacteristic.
            return ((BoolCharacteristic) spec).isEnabled();
        }

        @Override
        protected String taskName() {
            return "ReadPasswordStateTask";
        }
    }
}
