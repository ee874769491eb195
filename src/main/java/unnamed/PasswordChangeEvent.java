/*
 * An immutable pair of the old and the new password strings, held exactly as given and with no
 * checking.
 */
package unnamed;

/**
 * Posted by PasswordChangeDialog with the old and the new password.
 */
public class PasswordChangeEvent {

    private String oldPassword;
    private String newPassword;

    public PasswordChangeEvent(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
