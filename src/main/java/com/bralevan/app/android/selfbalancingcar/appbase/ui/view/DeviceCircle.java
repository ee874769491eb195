/*
 * Shows devices as icon-and-label views spread around a circle, at positions 36 degrees apart, and
 * reports taps to a DeviceClickListener. DeviceCircle is a thin frame that passes add, update and
 * remove calls to its inner CircleLayout. CircleLayout keeps queued DeviceInformation by key, live
 * views by key, and a list of views for each slot. Queued devices become views only during
 * CircleLayout's measure pass, but updateDevice with an unknown key builds the view at once. Each
 * new view takes its position from deviceCount at the moment it is built, so the radius must be
 * set before views are placed.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.AppLog;

/**
 * Frame holding one CircleLayout that fills it. Device views are placed around a circle whose
 * radius comes from setRadius.
 */
public class DeviceCircle extends FrameLayout
{
    public static final String TAG = "DeviceCircle";

    /**
     * Distance in pixels from the circle's center to each device view; it is read only when a view
     * is positioned.
     */
    private int radius;

    private CircleLayout circleLayout;
    private DeviceClickListener listener;

    /**
     * Index of the next device view. It picks both the angle (index times 36 degrees) and the side
     * of the icon the label goes on. Nothing here lowers it, so removing a device does not give
     * its position back.
     */
    public int deviceCount = 0;

    /**
     * No relayout is requested, so views already placed keep their old margins; set this before
     * devices are measured in.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public DeviceCircle(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The other two constructors chain into this one, so every instance has its circleLayout
        // before any add call.
        initView();
    }

    public DeviceCircle(Context context)
    {
        this(context, null);
    }

    public DeviceCircle(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    private void initView()
    {
        circleLayout = new CircleLayout(getContext());
        FrameLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        addView(circleLayout, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        // With an UNSPECIFIED dimension, normal frame measuring is used. Otherwise only
        // circleLayout is measured, with the same specs, and this view takes the spec sizes as
        // given.
        if (modeHeight == MeasureSpec.UNSPECIFIED || modeWidth == MeasureSpec.UNSPECIFIED)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        else
        {
            circleLayout.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

    }


    /**
     * Only queues the devices; views are created on the circle layout's next measure pass. A
     * repeated key replaces the queued entry, and updateDevice adding the key drops it.
     */
    public void addDevices(List<DeviceInformation> deviceInfos)
    {

        circleLayout.addPending(deviceInfos);
    }

    public void updateDevice(DeviceInformation deviceInfo)
    {
        AppLog.debug(TAG, "updateDevice(" + deviceInfo + ")");
        circleLayout.refreshDevice(deviceInfo);

    }

    public void removeDevice(String key)
    {

        circleLayout.removeDevice(key);
    }

    public void setListener(DeviceClickListener listener)
    {
        this.listener = listener;
    }




    /**
     * Key identifies a device in every map here, so two devices with one key share a single entry.
     * Serializable, since the device list dialog gets these in its arguments.
     */
    public static class DeviceInformation implements Serializable
    {
        public final String key;

        public final String label;

        public final boolean online;

        public DeviceInformation(String key, String label, boolean online)
        {
            this.key = key;
            this.label = label;
            this.online = online;
        }

        @Override
        public String toString()
        {
            return "DeviceInformation(" + key + ", " + label + ", " + online + ")";
        }
    }

    public static interface DeviceClickListener
    {
        public void onDeviceClick(DeviceInformation deviceInfo);
    }

    class CircleLayout extends FrameLayout implements View.OnClickListener
    {

        /**
         * Resource ids used as keys for View.setTag(int, Object): one holds the view's
         * DeviceInformation, the other a Rect built from the view's bounds.
         */
        private final int tagInfoKey = R.id.device_circle_device_view_tag_1;

        private final int tagRectKey = R.id.device_circle_device_view_tag_2;

        /**
         * Number of slots: 1500 divided by the device icon's intrinsic height. It is recomputed
         * when the layout's measured size changes.
         */
        private int slotCount;

        /**
         * Devices waiting for the next measure pass, by key; a later entry for a key replaces an
         * earlier one.
         */
        private Map<String, DeviceInformation> pendingDevices = new HashMap<String, DeviceInformation>();

        /**
         * Views currently added to this layout, by key; refreshDevice, removeDevice and
         * layoutSlots look views up here.
         */
        private Map<String, View> deviceViews = new HashMap<String, View>();

        /**
         * Lists of views for each slot, keyed 0 to slotCount - 1 once layoutSlots has run.
         */
        private SparseArray<ArrayList<View>> slotViews = new SparseArray<ArrayList<View>>();

        private LayoutInflater inflater;

        private int iconHeight;

        /**
         * Icon of the view most recently bound or refreshed. computeLayoutParams reads its
         * measured width, so it must point at the view being placed.
         */
        private ImageView iconView;

        public CircleLayout(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            inflater = LayoutInflater.from(context);
            // The off-state icon's height sets the slot size used in onMeasure.
            iconHeight = getResources().getDrawable(R.drawable.ic_device_circle_device_icon_off).getIntrinsicHeight();
        }

        public CircleLayout(Context context)
        {
            this(context, null);
        }

        public CircleLayout(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public void addPending(List<DeviceInformation> deviceInfos)
        {
            for (DeviceInformation deviceInfo : deviceInfos)
            {
                pendingDevices.put(deviceInfo.key, deviceInfo);
            }
        }

        public void refreshDevice(DeviceInformation deviceInfo)
        {
            // A known key only changes the icon level, 1 for online and 0 for offline; the label
            // text is not rewritten.
            if (deviceViews.containsKey(deviceInfo.key))
            {
                View deviceView = deviceViews.get(deviceInfo.key);
                iconView = (ImageView)deviceView.findViewById(R.id.icon_device_circle_device);
                Drawable drawable = iconView.getDrawable();
                ((LevelListDrawable)drawable).setLevel(deviceInfo.online ? 1 : 0);
            }
            else
            {
                // Added now, so a queued entry for this key must not add it a second time.
                pendingDevices.remove(deviceInfo.key);
                addDeviceView(deviceInfo);
            }
        }

        public void removeDevice(String key)
        {
            // Dropping the queued entry first means a device removed before it was ever measured
            // never appears.
            pendingDevices.remove(key);

            if (deviceViews.containsKey(key))
            {
                removeView(deviceViews.get(key));
                deviceViews.remove(key);

                for (int i = 0; i < slotViews.size(); i++)
                {
                    ArrayList<View> views = slotViews.get(i);
                    for (View view : views)
                    {
                        if (((DeviceInformation)view.getTag(tagInfoKey)).key.equals(key))
                        {
                            // Breaking right after the removal stops the for-each from stepping on
                            // through the changed list, which would throw
                            // ConcurrentModificationException.
                            views.remove(view);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
            int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

            if (modeHeight == MeasureSpec.UNSPECIFIED || modeWidth == MeasureSpec.UNSPECIFIED)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The layout always claims 1500 by 1500, whatever the specs allow. Slots are rebuilt
            // only when the current measured size is not already 1500 by 1500, which is the case
            // on the first pass, when it is still 0 by 0.
            if (1500 == getMeasuredWidth() && 1500 == getMeasuredHeight())
            {
                setMeasuredDimension(1500, 1500);
            }
            else
            {
                setMeasuredDimension(1500, 1500);
                // For example, an icon 60 pixels tall gives 1500 / 60 = 25 slots.
                slotCount = 1500 / iconHeight;
                layoutSlots();
            }

            // This runs on every measure pass that gets this far, so queued devices appear the
            // next time layout is requested.
            placePendingDevices();

        }

        /**
         * Takes every live view off the layout and requeues its tagged DeviceInformation, so
         * placePendingDevices rebuilds them all. A queued entry for the same key is newer and is
         * kept rather than overwritten. It then resets slotViews to slotCount empty lists.
         */
        private void layoutSlots()
        {

            // Remove existing device views and store the view data
            Iterator<String> it = deviceViews.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                View view = deviceViews.get(key);
                DeviceInformation deviceInfo = (DeviceInformation)view.getTag(tagInfoKey);
                if (!pendingDevices.containsKey(deviceInfo.key))
                {
                    pendingDevices.put(deviceInfo.key, deviceInfo);
                }
                removeView(view);

            }
            // Cleared after the loop rather than inside it, because the loop iterates this map's
            // key set.
            deviceViews.clear();

            // clear internal cache
            for (int i = 0; i < slotViews.size(); i++)
            {
                slotViews.get(i).clear();
            }
            slotViews.clear();

            for (int i = 0; i < slotCount; i++)
            {
                slotViews.put(i, new ArrayList<View>());
            }

        }

        /**
         * Builds one view per queued device in HashMap iteration order, which is not the order the
         * devices were added, so positions follow that order.
         */
        private void placePendingDevices()
        {

            Iterator<String> it = pendingDevices.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();

                DeviceInformation deviceInfo = pendingDevices.get(key);

                addDeviceView(deviceInfo);

            }

            // Cleared only after the loop, since the loop iterates the key set.
            pendingDevices.clear();
        }

        /**
         * The steps run in a fixed order. createDeviceView binds the icon into iconView, the view
         * is measured at most this layout's size, and computeLayoutParams reads those measured
         * widths. Only then is deviceCount raised, so the label side and the angle use the same
         * index.
         */
        private void addDeviceView(DeviceInformation deviceInfo)
        {
            View view = createDeviceView(deviceInfo);
            view.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                         MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));

            FrameLayout.LayoutParams params = computeLayoutParams(view);

            Rect rect = new Rect(view.getLeft(), view.getRight(), view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setTag(tagRectKey, rect);

            // Place the view at its computed position on the circle
            addView(view, params);

            deviceViews.put(deviceInfo.key, view);
        	deviceCount++;
        }

        private View createDeviceView(DeviceInformation deviceInfo)
        {
            // With attachToRoot false the inflated view is returned unattached, and addDeviceView
            // adds it later with its own params.
            View view = inflater.inflate(R.layout.widget_device_circle_device, this, false);

            RelativeLayout layoutPoint = (RelativeLayout)view.findViewById(R.id.ll_point);

            // The label is created in code and given a fixed id so that bindDeviceView can find
            // it.
            TextView labelView = new TextView(getContext());

            labelView.setId(R.id.label_device_circle_device);
            labelView.setTextSize(12);
            labelView.setTextColor(getResources().getColor(R.color.white));
            labelView.setText(truncateLabel(deviceInfo.label));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Positions 3 to 7 of every ten (108 to 252 degrees) lie on the left half of the
            // circle. There the label goes left of the icon and the icon is laid out RIGHT_OF it;
            // all other positions put the label right of the icon.
            if (deviceCount % 10 >= 3 && deviceCount % 10 <= 7) {
				params.rightMargin = 8;
				labelView.setLayoutParams(params);
				ImageView iv = (ImageView)layoutPoint.findViewById(R.id.icon_device_circle_device);
				RelativeLayout.LayoutParams iconParams = (android.widget.RelativeLayout.LayoutParams)iv.getLayoutParams();
				iconParams.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
	            layoutPoint.addView(labelView);
			}else {
	            params.addRule(RelativeLayout.RIGHT_OF, R.id.icon_device_circle_device);
	            params.leftMargin = 8;
	            labelView.setLayoutParams(params);
	            layoutPoint.addView(labelView);
			}

            // Taps go to CircleLayout.onClick, which reads the view's info tag.
            view.setOnClickListener(this);

            bindDeviceView(deviceInfo, view);

            return view;
        }

        private void bindDeviceView(DeviceInformation deviceInfo, View view)
        {
            // onClick, removeDevice and layoutSlots read this info tag back.
            view.setTag(tagInfoKey, deviceInfo);

            // This also updates the shared iconView field that computeLayoutParams relies on.
            iconView = (ImageView)view.findViewById(R.id.icon_device_circle_device);
            LevelListDrawable drawable = (LevelListDrawable)iconView.getDrawable();
            int level = deviceInfo.online ? 1 : 0;
            drawable.setLevel(level);

            TextView labelView = (TextView)view.findViewById(R.id.label_device_circle_device);

            labelView.setTextSize(12);
            labelView.setTextColor(getResources().getColor(R.color.white));
            labelView.setText(truncateLabel(deviceInfo.label));
        }

        private String truncateLabel(String label)
        {
            // Labels longer than 12 characters keep their first 12 plus "...", so a 15-character
            // label shows as 12 characters and the ellipsis; a label of exactly 12 is left whole.
            if (label.length() > 12)
            {
                return label.substring(0, 12) + "...";
            }
            else
            {
                return label;
            }
        }

        /**
         * With CENTER gravity, leftMargin moves the view right by radius*cos and bottomMargin
         * moves it up by radius*sin. halfLabelWidth is half of the width beyond the icon. With
         * radius 300: index 0 gives leftMargin 300+halfLabelWidth and bottomMargin 0; index 5 (180
         * degrees) gives -300-halfLabelWidth.
         * Index 10 is 360 degrees, the same spot as index 0.
         */
        private FrameLayout.LayoutParams computeLayoutParams(View view)
        {
            // Width of the icon alone, taken from the iconView field set while binding this same
            // view.
            int iconWidth = iconView.getMeasuredWidth();

            int viewWidth = view.getMeasuredWidth();

            int diffWidth = viewWidth - iconWidth;
            int halfLabelWidth = diffWidth / 2;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Index 3 (108 degrees) with radius 300 and halfLabelWidth 40: cos is about -0.309, so
            // leftMargin is (int)(-92.7 - 40) = -132, and bottomMargin is (int)(285.3) = 285.
            int angle = deviceCount *36;
            params.gravity = Gravity.CENTER;
            if (deviceCount % 10 >= 3 && deviceCount % 10 <= 7) {
            	params.leftMargin = (int)(radius*Math.cos(Math.PI * angle / 180.0D) - halfLabelWidth);
			}else {
	            
	            params.leftMargin = (int)(radius*Math.cos(Math.PI * angle / 180.0D) + halfLabelWidth);
			}
            params.bottomMargin = (int)(radius*Math.sin(Math.PI * angle / 180.0D));

            return params;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.DONUT)
        public void onClick(View view)
        {
            DeviceInformation deviceInfo = (DeviceInformation)view.getTag(tagInfoKey);

            // Taps are ignored while no listener is set; listener is the enclosing DeviceCircle's
            // field.
            if (listener != null)
            {
                listener.onDeviceClick(deviceInfo);
            }

        }

    }

}
