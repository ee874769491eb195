/*
 * Shows a helmet camera's files as a three-column grid that loads page by page over Wi-Fi and
 * supports multi-select deletion. loadFiles fetches one page's list on an io thread through
 * HelmetXmlParser. Back on the main thread, it appends that page both to the fragment's files list
 * and to the HelmetFileAdapter's own list. The two lists must stay position-aligned, because
 * clicks, viewer removals and deletions index into both. Scrolling to the last fully visible item
 * asks for the next page, using the item count as the offset, until a short or empty page sets
 * loadOver. Deletion replies, viewer removals, paging-lock changes and Wi-Fi changes arrive as
 * EventBus events, so the fragment registers in onCreate and unregisters in onDestroy.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.DownloadIntentService;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import rx.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import android.support.annotation.Nullable;
import rx.subscriptions.CompositeSubscription;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.HelmetXmlParser;
import unnamed.ExternalStorage;
import unnamed.AppLog;
import unnamed.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import unnamed.ToastUtils;
import unnamed.Analytics;
import unnamed.FadeItemAnimator;
import org.greenrobot.eventbus.EventBus;

public class FragmentHelmetFilesList extends Fragment {
    public static final String LOG_TAG = "FragmentHelmetFilesList";
    /**
     * Read in onCreate, but newInstance puts only the format. When the value is empty and Wi-Fi is
     * connected, the gateway address is used instead.
     */
    private static final String ARG_IP="ip";
    private static final String ARG_FORMAT="format";
    /**
     * Bundle key under which onCreateView looks for a saved list of HelmetFile parcelables to
     * restore.
     */
    private static final String ARG_DATE="date";
    private static final String ARG_LOAD_OVER="loadOver";
    private static final String LOADING_KEY="loading";
    private static final String HAS_LOADED_ONCE_KEY= "has_loaded_once";
    /**
     * The format value also serves as the tab index. It is compared with PagingLockEvent.position
     * and passed to markPageLoaded, so these constants must match the parent's tab order.
     */
    public static final int FORMAT_ALL=0;
    public static final int FORMAT_PHOTO =1;
    public static final int FORMAT_VIDEO=2;
    private String ip;
    private int format;
    /**
     * Offset passed to loadFiles as its page argument: 0 for the first request, otherwise the
     * grid's item count at the moment the user scrolled to the end.
     */
    private int lastLoadedCount;
    private RecyclerView recyclerView;
    /**
     * The fragment's copy of every loaded file, in grid order. The viewer receives this list and
     * positions from the adapter, so both lists must change together.
     */
    private ArrayList<HelmetFile> files =new ArrayList<HelmetFile>();
    private HelmetFileAdapter adapter;
    private View bottomBar;
    private ProgressBar progressBar;
    private  ProgressBar centerProgressBar;
    private TextView loadText;
    /**
     * Holds every load subscription so that onDestroy can cancel them all at once.
     */
    private CompositeSubscription loader;
    /**
     * Set once a page comes back shorter than PAGE_SIZE, or empty. While it is true, the scroll
     * listener requests nothing more.
     */
    private boolean loadOver;
    /**
     * True from the start of loadFiles until its result or error is handled. It keeps the scroll
     * listener and onResume from starting overlapping requests.
     */
    private boolean loading;
    private View deleteLayout;
    private TextView deleteLabel;
    /**
     * Last value given to setUserVisibleHint. Only the visible tab acts on removal events and
     * shows the Wi-Fi error toast.
     */
    private boolean userVisible;
    private ProgressDialog progressDialog;
    private View backButton;
    private ToggleButton optionToggle;
    /**
     * Number of delete requests sent in the current batch. onFileDeleted compares deleteDone
     * against it to know when the last reply has arrived.
     */
    private int deleteTotal;
    private int deleteDone;

    /**
     * Stores only the format in the arguments. The ip is resolved later, in onCreate.
     */
    public static FragmentHelmetFilesList newInstance(int format)
    {
        FragmentHelmetFilesList fragment=new FragmentHelmetFilesList();
        Bundle args=new Bundle();
        args.putInt(ARG_FORMAT,format);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any load can start, and paired with the unregister in onDestroy, so
        // the @Subscribe methods below only receive events during this span.
        EventBus.getDefault().register(this);
        if (getArguments()!=null){
            ip=getArguments().getString(ARG_IP);
            format=getArguments().getInt(ARG_FORMAT,FORMAT_ALL);
        }
        // Falls back to the Wi-Fi gateway address when no ip was given.
        if (TextUtils.isEmpty(ip)&&NetworkUtil.isWifiConnected(getContext())){
            ip= NetworkUtil.getGatewayAddress(getContext());
        }
        // A fresh CompositeSubscription per instance, because onDestroy unsubscribes the old one
        // and sets the field to null.
        loader=new CompositeSubscription();
        lastLoadedCount=0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view=layoutInflater.inflate(R.layout.fragment_helmet_files_list,container,false);
        initViews(view);
        // Restore path: taken only when a non-empty saved list exists. Otherwise, if an ip is
        // known, a new adapter replays whatever the files field still holds.
        if (savedInstanceState!=null&&savedInstanceState.containsKey(ARG_DATE)&&!savedInstanceState.getParcelableArrayList(ARG_DATE).isEmpty()){
        centerProgressBar.setVisibility(View.GONE);
            files=savedInstanceState.getParcelableArrayList(ARG_DATE);
            // In this branch setupAdapter also attaches the adapter to the new RecyclerView.
            if (adapter==null)
            {
                setupAdapter();
            }
            adapter.addFiles(files);
            // Restores the flags so that the scroll listener knows whether more pages remain.
            loading=savedInstanceState.getBoolean(LOADING_KEY);
            loadOver=savedInstanceState.getBoolean(ARG_LOAD_OVER);
            if (loadOver){
                showLoadOver();
            }
        }else if (!TextUtils.isEmpty(ip)){
            setupAdapter();
            recyclerView.setAdapter(adapter);
            // Back from the viewer the view is new, but the files loaded before are still here.
            adapter.addFiles(files);
            if (loadOver){
                showLoadOver();
            }
        }
            else {
            // No adapter is made here. If a later load succeeds, handleLoadedFiles creates one.
            ToastUtils.showShortToast(getContext(),getString(R.string.helmet_network_error));
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible=isVisibleToUser;
        //用户可见，files(arraylist<helmetfile>)为空，父fragment是fragmentfiletab
        if (isVisibleToUser&&files.isEmpty()&&(getParentFragment() instanceof FragmentFileTab)){
            lastLoadedCount=0;
            loadFiles(lastLoadedCount);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The pager makes its first page visible before adding it, when the hint above can't
        // load yet, so the page shown first loads here.
        if (getUserVisibleHint()&&files.isEmpty()&&!loading&&(getParentFragment() instanceof FragmentFileTab)){
            lastLoadedCount=0;
            loadFiles(lastLoadedCount);
        }
    }
//初始化适配器
    private void setupAdapter(){
        // The adapter copies the ip in its constructor as the thumbnail host. A later ip change
        // from updateWifiState does not reach an adapter that already exists.
        adapter=new HelmetFileAdapter(ip);
        adapter.setOnItemClickListener(new HelmetFileAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap toggles that item, and the label shows the checked
                // count, such as "(3)".
                if (adapter.isSelectionMode()){
                    adapter.toggleSelection(position);
                    deleteLabel.setText("("+String.valueOf(adapter.countSelected())+")");
                }else {
                    if (getActivity() instanceof ActivityGallery){
                        ActivityGallery activityGallery=(ActivityGallery)getActivity();
                        // The viewer gets the tapped position together with the fragment's files
                        // list, which is why that list has to mirror the adapter's order.
                        FragmentFilesGallery fragment= FragmentFilesGallery.newInstance(position,files);
                        activityGallery.replaceFragment(R.id.galleryContainer,fragment,FragmentFilesGallery.TAG);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Cancelling here stops delivery of pending page results to a destroyed fragment. Setting
        // the field to null makes this run only once.
        if(loader!=null){
            loader.unsubscribe();
            loader=null;
        }

    }
    private  void initViews(View view){
        bottomBar= view.findViewById(R.id.bottom);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        centerProgressBar=(ProgressBar)view.findViewById(R.id.progressBarInCenter);
        bottomBar.setVisibility(View.GONE);
        deleteLayout=view.findViewById(R.id.layout_delete);
        deleteLabel=(TextView)view.findViewById(R.id.label_delete);
        backButton=view.findViewById(R.id.action_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        loadText=(TextView)view.findViewById(R.id.loadText);
        recyclerView =(RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new FadeItemAnimator());
        // Three columns per row.
        GridLayoutManager lm=new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(lm);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only when scrolling stops. For example, with 30 items a fully visible last
                // position of 29 equals 30-1, so the next load uses offset 30.
                if (newState==RecyclerView.SCROLL_STATE_IDLE){
                    GridLayoutManager lm=(GridLayoutManager)recyclerView.getLayoutManager();
                    int lastPosition=lm.findLastCompletelyVisibleItemPosition();
                    int itemCount=lm.getItemCount();
                    if (lastPosition==itemCount-1){
                        // itemCount>0 keeps an empty grid from triggering a load, and the flags
                        // keep requests from overlapping or going past the last page.
                        if (!loadOver&&itemCount>0&&!loading){
                            showLoading();
                            lastLoadedCount=itemCount;
                            loadFiles(lastLoadedCount);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        optionToggle=(ToggleButton)view.findViewById(R.id.option);
        optionToggle.setChecked(false);
        optionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter is null until the first page arrives, so the toggle does nothing
                // before then.
                if (adapter!=null) {
                    // Checking enters selection mode and shows the delete bar. Unchecking leaves
                    // selection mode, hides the bar and clears the count label.
                    if(isChecked) {
                        adapter.selectAll();
                        deleteLayout.setVisibility(View.VISIBLE);
                    }else {
                        adapter.deselectAll();
                        deleteLayout.setVisibility(View.GONE);
                        deleteLabel.setText("");
                    }
                }



            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter!=null&&adapter.getSelectedFiles().size()>0){
                    // deleteTotal and deleteDone count replies handled in onFileDeleted. One
                    // service request is sent per selected file, and the progress dialog closes
                    // when the replies reach the total.
                    deleteTotal=adapter.getSelectedFiles().size();
                    deleteDone=0;
            // The warning text is formatted with the number of selected files.
            String message= String.format(getString(R.string.delete_warning),deleteTotal) ;
                    DialogHelmet dialog=DialogHelmet.newInstance(getString(R.string.warning),message,new DialogHelmet.ButtonListener() {
                        @Override
                        public void onConfirmClick(Dialog dialog, View v) {
                            dialog.dismiss();
                            progressDialog=new ProgressDialog(getContext());
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();
                            // getSelectedFiles builds a new list on each call, so this loop
                            // iterates over a snapshot taken after confirmation.
                            for (HelmetFile file:adapter.getSelectedFiles()){
                                deleteFile(file.getId());
                            }

                        }
                        @Override
                        public void onCancelClick(Dialog dialog, View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getChildFragmentManager(),"DialogHelmet");
                    Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(),"helmet_click_delete");
                }
            }
        });
    }

    /**
     * Footer state used while a later page loads: spinner and loading text.
     */
    private void showLoading(){
        bottomBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        loadText.setText(getString(R.string.loading));
    }
    /**
     * Footer state once no pages remain: no spinner, just the load-over text.
     */
    private void showLoadOver(){
        bottomBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadText.setText(getString(R.string.load_over));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The page argument is an item offset, not a page number. The first call passes 0, and later
     * calls pass the current item count.
     */
    private void loadFiles(final int page){
        // The center spinner appears only for the first page. Later pages use the footer that
        // showLoading already displayed.
        if (centerProgressBar!=null&&page==0){
            centerProgressBar.setVisibility(View.VISIBLE);
        }
        // Set before subscribing, so a scroll or resume during the request sees it.
        loading=true;
        Subscription subscription=Observable.create(new Observable.OnSubscribe<List<HelmetFile>>() {
            @Override
            public void call(Subscriber<? super List<HelmetFile>> subscriber) {
                try {
                    // The all-files URL is always built first. For the photo and video formats, it
                    // is replaced by the URL of that format's list.
                    String listUrl= HelmetCommands.buildFileListUrl(ip,"Camera.Menu.Parking",page);
                    if (format==FORMAT_VIDEO){
                        listUrl=HelmetCommands.buildVideoListUrl(ip,"Camera.Menu.Parking",page);
                    }else if (format==FORMAT_PHOTO){
                        listUrl=HelmetCommands.buildPhotoListUrl(ip,"Camera.Menu.Parking",page);
                    }
                    // Runs on the io scheduler, so blocking is allowed here. Both checked
                    // exceptions go to onError, and the list goes to onNext.
                    List<HelmetFile> list=HelmetXmlParser.parseHelmetFiles(listUrl);
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                } catch (XmlPullParserException e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<HelmetFile>>() {
                    // Nothing to do here, because onNext already handles the single emitted list.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing loading lets a later scroll or tab switch try again. The footer
                        // is hidden so that it doesn't stay on a loading message.
                        loading=false;
                        if (centerProgressBar!=null)
                        {
                            centerProgressBar.setVisibility(View.GONE);
                        }
                        e.printStackTrace();
                        // Timeouts get their own message. Every other IO or parse error shows the
                        // generic helmet network error.
                        if (e instanceof SocketTimeoutException){
                        ToastUtils.showShortToast(getContext(),getString(R.string.timeout));
                        }else {
                            ToastUtils.showShortToast(getContext(),getString(R.string.helmet_network_error));
                        }
                        bottomBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onNext(final List<HelmetFile> list) {
                        handleLoadedFiles(list);
                    }
                    public void handleLoadedFiles(List<HelmetFile> list){
                        // Runs on the main thread because of observeOn, so view updates here are
                        // allowed.
                        loading=false;
                        if (centerProgressBar!=null){
                            centerProgressBar.setVisibility(View.GONE);
                        }
                        if (list!=null&&list.size()>0){
                            // Appended to both this list and the adapter's own list so that
                            // positions stay aligned. A view made off Wi-Fi has no adapter yet.
                            files.addAll(list);
                            if (adapter==null){
                                setupAdapter();
                            }
                            adapter.addFiles(list);
                            bottomBar.setVisibility(View.GONE);
                            // A page shorter than PAGE_SIZE is treated as the last one. A full
                            // page leaves loadOver false, so the next scroll to the end fetches
                            // more.
                            if (list.size()<HelmetCommands.PAGE_SIZE){
                                loadOver=true;
                                showLoadOver();
                            }else {
                                loadOver=false;
                            }
                            // Tells the parent tab, indexed by format, that this page now has
                            // data.
                            if (getParentFragment() instanceof FragmentFileTab){
                                ((FragmentFileTab)getParentFragment()).markPageLoaded(format);
                            }
                        }else {
                            // An empty or null result also ends paging, including the first page
                            // of a folder with no files.
                            loadOver=true;
                            showLoadOver();
                        }
                    }
                });
        // Registered with loader; onDestroy calls loader.unsubscribe() and then clears the field.
        loader.add(subscription);

    }
    /**
     * EventBus delivers every String posted on the default bus to this method, so any such event
     * is read as a position.
     */
    @Subscribe
    public void onRemoveItem(String positionText){
        AppLog.debug(LOG_TAG,"onRemoveItem:"+positionText);
        try {
            // The text is a list position. A non-numeric value is logged and ignored, and an
            // out-of-range position is skipped. Only the tab shown, whose list the viewer pages
            // through, holds that position.
            int position=Integer.valueOf(positionText);
            // userVisible limits the removal to the tab the viewer was opened from. The bounds
            // check also covers a position sent after this tab's list has changed.
            if (userVisible&&position>=0&&position<files.size()){
                files.remove(position);
                if (adapter!=null){
                    adapter.removeItem(position);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    @Subscribe
    public void onUpdateCheckMode(FragmentFileTab.PagingLockEvent event){
        // Applies only to the tab whose format matches the event position. setChecked also fires
        // the toggle listener when its state changes, which shows or hides the delete bar.
        if (event.position==format&&adapter!=null&&optionToggle!=null){
            if (event.locked){
                adapter.selectAll();
                optionToggle.setChecked(true);
            }else {
                adapter.deselectAll();
                optionToggle.setChecked(false);
            }
        }
    }
    /**
     * Each call starts one service request.
     */
    private void deleteFile(String fileId){
        // The file id travels as EXTRA_FILE_NAME. The service's reply comes back as the Map event
        // handled in onFileDeleted.
        Intent intent=new Intent(getContext(), DownloadIntentService.class);
        intent.setAction(DownloadIntentService.ACTION_DELETE);
        intent.putExtra(DownloadIntentService.EXTRA_FILE_NAME,fileId);
        getContext().startService(intent);

    }
    @Subscribe
    public void onFileDeleted(Map<String,String> result){
        String status=result.get("status");
        String fileName=result.get("fileName");
        // Every reply counts toward deleteTotal, whether it reports success or failure.
        deleteDone++;
        // deleteDone is counted even when the fragment is detached or has no adapter. Only the UI
        // update is skipped.
        if (adapter!=null&&getContext()!=null){
            // A reply can arrive before the confirm handler has created the dialog, so one is made
            // here if needed.
            if (progressDialog==null){
                progressDialog=new ProgressDialog(getContext());
            }
            progressDialog.show();
            // Remaining count: with a total of 3 and 1 done, the label shows "2". Once the done
            // count reaches the total, the label shows an empty string.
            String remain=(deleteDone>=deleteTotal)?"":String.valueOf(deleteTotal-deleteDone);
            deleteLabel.setText(remain);
            // Only the exact text "true" counts as success. The file is then removed by id from
            // both the adapter and the fragment's list, keeping them aligned.
            if(!TextUtils.isEmpty(status)&&"true".equals(status)){
                adapter.removeFileById(fileName);
                removeFileFromList(fileName);
                // On the last reply the dialog closes and the toggle is unchecked, which leaves
                // selection mode. The parent tab's option state is also reset.
                if (deleteDone>=deleteTotal){
                    progressDialog.dismiss();
                    optionToggle.setChecked(false);
                    Fragment parentFragment=getParentFragment();
                    if (parentFragment!=null && parentFragment instanceof  FragmentFileTab){
                        ((FragmentFileTab) parentFragment).resetOption();
                    }
                }else {
                    String message=getResources().getString(R.string.delete_success);
                    progressDialog.setMessage(String.format(message,fileName));
                }
            }else {
                // A failed reply keeps the file and shows its name. On the last reply the dialog
                // closes and selection mode ends, but the parent is not reset.
                String message=getResources().getString(R.string.delete_failed);
                progressDialog.setMessage(String.format(message,fileName));
                if (deleteDone>=deleteTotal){
                    progressDialog.dismiss();
                    optionToggle.setChecked(false);
                }
            }
        }
    }
    /**
     * Removes the first entry whose id equals fileId. Breaking right after remove stops iteration
     * over a modified list, which would otherwise throw ConcurrentModificationException.
     */
    private void removeFileFromList(String fileId){
        // A blank id removes nothing.
        if (!AppUtils.isBlank(fileId)){
            for (HelmetFile file:files){
                if (fileId.equals(file.getId())){
                    files.remove(file);
                    break;
                }
            }
        }
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event){
        if (getContext()!=null){
            if (event!=null&&event.isConnected()&&NetworkUtil.helmetAddress.equals(event.getAddress())){
                ip=event.getAddress();
            }else {
                ip="";
                if (userVisible){
                    ToastUtils.showShortToast(getContext(),getString(R.string.helmet_network_error));
                }
            }
        }
    }
    /**
     * Keeps its own list, separate from the fragment's. Positions and removals must be applied to
     * both lists in the same order.
     */
    public static class HelmetFileAdapter extends  RecyclerView.Adapter{
        private List<HelmetFile> files=new ArrayList<HelmetFile>();
        private String host;
        private boolean selectionMode;
        private OnItemClickListener listener;
        public HelmetFileAdapter(String ip){
            host=ip;
        }
        /**
         * Appends to the end and reports only the new range. For example, with 30 old items and 30
         * added, positions 30 to 59 are inserted. An empty or null list changes nothing.
         */
        public void addFiles(List<HelmetFile> files){
            if (files!=null&&files.size()>0){
                int old=this.files.size();
                int added=files.size();
                this.files.addAll(files);
                this.notifyItemRangeInserted(old,added);
            }
        }
        /**
         * After the removal every remaining row is rebound. Each bound row captured its position
         * for its click listener, so rows after the removed one would otherwise report stale
         * positions.
         */
        public void removeItem(int position){
            if (position>=0&&position<this.files.size()){
                this.files.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(0,this.files.size());
            }
        }
        /**
         * Turns on selection mode, sets every item's check to false, and rebinds all rows so that
         * the icons and alpha follow the new state.
         */
        public void selectAll(){
            selectionMode=true;
            for (HelmetFile helmetfile:this.files){
                helmetfile.setChecked(false);
            }
            notifyItemRangeChanged(0,this.files.size());
        }
        /**
         * Leaves selection mode with every check cleared. Rebinding all rows hides their check
         * icons.
         */
        public void deselectAll(){
            selectionMode=false;
            for (HelmetFile helmetfile:this.files){
                helmetfile.setChecked(false);
            }
            notifyItemRangeChanged(0,this.files.size());
        }
        public boolean isSelectionMode(){
            return selectionMode;
        }
        /**
         * Flips one item's check and rebinds only that row. The position must be in range, or get
         * throws.
         */
        public void toggleSelection(int position){
            boolean checked=this.files.get(position).isChecked();
            this.files.get(position).setChecked(!checked);
            notifyItemChanged(position);
        }
        /**
         * A new list of checked items in grid order. The delete flow calls this both for the count
         * and for the ids.
         */
        public List<HelmetFile> getSelectedFiles(){
            List<HelmetFile> result=new ArrayList<HelmetFile>();
            for(HelmetFile file:files){
                if (file.isChecked()){
                    result.add(file);
                }
            }
            return result;
        }
        /**
         * Removes only the first item with a matching id. An index of -1 means no match, and then
         * no notification is sent.
         */
        public void removeFileById(String fileId){
            int index=-1;
            for (int i=0;i<this.files.size();i++){
                if (this.files.get(i).getId().equals(fileId)){
                    index=i;
                    this.files.remove(i);
                    break;
                }
            }
            if (index>=0){
                notifyItemRemoved(index);
                notifyItemRangeChanged(0,this.files.size());
            }
        }

        public static interface OnItemClickListener{
            public void onItemClick(View view,int position);
        }
        public void setOnItemClickListener(OnItemClickListener listener){
            this.listener=listener;
        }
        /**
         * Every row uses the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context=parent.getContext();
            LayoutInflater inflater=LayoutInflater.from(context);
            View view=inflater.inflate(R.layout.helmet_recycler_item,parent,false);
            ItemViewHolder imageviewholder=new ItemViewHolder(view);
            return imageviewholder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            HelmetFile file=this.files.get(position);
            // The thumbnail URL is the host followed by the file id.
            String url="http://"+host+file.getId();
            ItemViewHolder itemHolder=(ItemViewHolder)holder;
            // In selection mode checked items show the check icon over a dimmed 0.4 alpha
            // thumbnail. Outside selection mode every row shows an undimmed thumbnail without the
            // icon.
            if (selectionMode){
                if (file.isChecked()){
                    itemHolder.checkIcon.setVisibility(View.VISIBLE);
                    itemHolder.thumbnail.setAlpha(0.4f);
                }else {
                    itemHolder.checkIcon.setVisibility(View.INVISIBLE);
                    itemHolder.thumbnail.setAlpha(1.0f);
                }
            }else {
                itemHolder.checkIcon.setVisibility(View.INVISIBLE);
                itemHolder.thumbnail.setAlpha(1.0f);
            }
            // A row is treated as video when getTime() equals avi, mov or mp4, ignoring case.
            // Videos show a placeholder and load a thumbnail only from a local copy in app storage
            // whose name matches the last path segment of the id.
            if ((("avi").equalsIgnoreCase(file.getTime()))||("mov").equalsIgnoreCase(file.getTime())||("mp4").equalsIgnoreCase(file.getTime())){
                itemHolder.thumbnail.setImageResource(R.drawable.icon_video_photo);
                itemHolder.typeIcon.setImageResource(R.drawable.icon_camera_file_video);
                String filename=file.getId().substring(file.getId().lastIndexOf("/")+1);
                if (ExternalStorage.appFileExists(filename))
                {
                    Uri uri=Uri.fromFile(ExternalStorage.getAppFile(filename));
                    // The signature made from HelmetFile.buildKey becomes part of Glide's cache
                    // key, so cached images are kept apart per file.
                    Glide.with(itemHolder.itemView.getContext()).load(uri)
                    .signature(new StringSignature(HelmetFile.buildKey(file))).placeholder(R.drawable.icon_video_photo).centerCrop().into(itemHolder.thumbnail);
                }

            }else {
                // Every other row is treated as a photo and loads its image straight from the
                // helmet URL.
                itemHolder.typeIcon.setImageResource(R.drawable.icon_camera_file_photo);
                Glide.with(itemHolder.itemView.getContext())
                        .load(url)
                                .signature(new StringSignature(HelmetFile.buildKey(file)))
                .centerCrop()
                .placeholder(R.drawable.default_thumbnail_image)
                .into(itemHolder.thumbnail);
            }
            // The listener captures the position at bind time. This is why removals rebind the
            // whole range afterwards.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null){
                        listener.onItemClick(v,position);
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the item id.
            return position;
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
        /**
         * Caches the three image views of one grid cell, found once when the holder is created.
         */
        public static final class ItemViewHolder extends RecyclerView.ViewHolder{
            private final ImageView thumbnail;
            private final ImageView typeIcon;
            private final ImageView checkIcon;

            public ItemViewHolder(View view) {
                super(view);
                thumbnail=(ImageView)view.findViewById(R.id.image);
                typeIcon=(ImageView)view.findViewById(R.id.type);
                checkIcon=(ImageView)view.findViewById(R.id.check);
            }
        }
/**
 * Counts the checked items. Used for the "(n)" label when a tap toggles a selection.
 */
public int countSelected(){
    int count=0;
    for (HelmetFile helmetFile:files){
        count=helmetFile.isChecked()?count+1:count;
    }
    return count;
}
    }
}
