/*
 * Offers to save a bundled QR code image to the device gallery, in a non-cancelable dialog that
 * shows itself on construction. The confirm button writes the decoded drawable as a PNG in an
 * app-named folder on external storage, then registers it with MediaStore and a media-scan
 * broadcast. On success it also posts an IntHolder carrying RESULT_OK on the default EventBus, and
 * it dismisses the dialog either way. The cancel button only dismisses.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class WechatDownloadDialog extends Dialog {

    public static final String TAG = "DialogDownloadWechat";
    private final int qrSize = 500;
    private Button confirmButton;
    private Button cancelButton;
    private int dialogWidth;
    private Context context;

    public WechatDownloadDialog(Context context) {
        super(context);
        this.setCancelable(false);
        this.context = context;

        show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download_wechat);

        dialogWidth = SystemUtils.getScreenWidth(this.getContext());
        initButtons();
        setListeners();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initButtons() {
        confirmButton = (Button) findViewById(R.id.dialog_button_two);
        confirmButton.setText(R.string.confirm);

        cancelButton = (Button) findViewById(R.id.dialog_button_one);
        cancelButton.setText(R.string.cancel);

    }

    private void setListeners() {
        QrButtonClickListener listener = new QrButtonClickListener();
        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }

    public void onDialogClosed() {
    }


    class QrButtonClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            int viewId = clickedView.getId();
            Bitmap qr = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_im_qr_code);
            if (viewId == R.id.dialog_button_two) {
                // The event is posted only when saving reported success. Dismissal happens
                // regardless.
                if (saveQrCodeToGallery(getContext(), qr)) {
                    EventBus.getDefault().post(new IntHolder(Activity.RESULT_OK));
                }
                dismiss();
            } else if (viewId == R.id.dialog_button_one) {
                dismiss();
            }

        }
    }

    /**
     * Saves the code as a picture and adds it to the gallery; returns false when the picture
     * could not be written.
     */
    public static boolean saveQrCodeToGallery(Context context, Bitmap qr) {
        // 首先保存图片
        File qrDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        // mkdir creates only the last directory and its result is not checked. A failure shows up
        // as an IOException when the file is opened, which returns false.
        if (!qrDir.exists()) {
            qrDir.mkdir();
        }

        // A millisecond timestamp name keeps repeated saves from overwriting each other.
        String imgName = System.currentTimeMillis() + ".png";
        File qrFile = new File(qrDir, imgName);
        // try-with-resources closes the stream on every path. A false return from compress reports
        // failure without raising an exception.
        try (FileOutputStream fos = new FileOutputStream(qrFile)) {
            if (!qr.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                return false;
            }
            fos.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        //插入图库
        try {
            // insertImage adds the picture to MediaStore. Its FileNotFoundException is only
            // printed, so the method still returns true once the file has been written.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), qrFile.getAbsolutePath(), imgName, null);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        //发送广播通知更新图库，这样系统图库可以找到这张图片
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(qrFile.getPath()))));
        return true;
    }
}
