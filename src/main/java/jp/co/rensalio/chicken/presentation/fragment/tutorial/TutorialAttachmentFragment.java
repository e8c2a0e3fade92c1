/*
 * Attachment-connection step of the tutorial, shown as four pages in a ViewPager. Steps 0 and 3
 * are images, and steps 1 and 2 are videos chosen by the chicken's position. onActivityCreated
 * builds a PagerViewInfo and an AttachViewFragment for each step into mAttachInfo, and the adapter
 * serves those same objects by index. Selecting a page records mCurrentStep, restarts that page's
 * video and refreshes the step text, step image and hint. Next moves one page on, or leaves for
 * the action test from the last page. Start and stop play and pause every page's video through the
 * adapter, and child pages rebuilt by the fragment manager take their state back from mAttachInfo.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.ui.TutorialVideoView;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;

import rx.subscriptions.CompositeSubscription;

/**
 * チュートリアル - アタッチメント接続画面のFragment
 */
public class TutorialAttachmentFragment extends Fragment {

    /**
     * Must match the lengths of STEP_TEXTS and STEP_IMAGES and the steps getResourceId knows. The
     * adapter's getCount also returns it.
     */
    private static final int STEP_MAX = 4;
    private static final int[] STEP_TEXTS = {
            R.string.tutorial_attachment_step1,
            R.string.tutorial_attachment_step2,
            R.string.tutorial_attachment_step3,
            R.string.tutorial_attachment_step4,
    };

    private static final int[] STEP_IMAGES = {
            R.drawable.img_tutorial_attachment_step1,
            R.drawable.img_tutorial_attachment_step2,
            R.drawable.img_tutorial_attachment_step3,
            R.drawable.img_tutorial_attachment_step4,
    };

    private TutorialViewModel mViewModel;
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private View mSelfView = null;
    /**
     * Page index of the step shown, 0 to STEP_MAX - 1. Updated only from onPageSelected.
     */
    private int mCurrentStep = 0; //0オリジン
    /**
     * Keeps NOT_CONFIGURED when the view model has no chicken, and getResourceId then returns -1
     * for every step.
     */
    private ChickenPosition mChickenPosition = ChickenPosition.NOT_CONFIGURED;
    private TutorialActivity mTutorialActivity = null;
    /**
     * Index i holds step i. Child pages look their info up here by the step stored in their
     * arguments.
     */
    private ArrayList<PagerViewInfo> mAttachInfo = new ArrayList<>();
    private AttachFragmentPagerAdapter mAdapter = null;

    private ViewPager mViewPager = null;

    public static TutorialAttachmentFragment newInstance(){
        return new TutorialAttachmentFragment();
    }

    @Override
    public void onAttach(final Context context){
        super.onAttach(context);
        if(getActivity() instanceof TutorialActivity){
            mTutorialActivity = (TutorialActivity)getActivity();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_attachment, container, false);
        return mSelfView;
    }

    /**
     * Refreshes the step's text and image from mAttachInfo[mCurrentStep]. The attachment-help hint
     * is visible only on step 2; on all other steps it is INVISIBLE, so it still takes up its
     * space.
     */
    public void changePosition(){
        final PagerViewInfo info = mAttachInfo.get(mCurrentStep);

        ((TextView)mSelfView.findViewById(R.id.tvStepText)).setText(info.stepText);
        ((ImageView)mSelfView.findViewById(R.id.ivStepNo)).setImageResource(info.stepImg);

        //「アタッチメントは接続された？」 ☞アタッチメントヘルプを見る
        mSelfView.findViewById(R.id.tvAttachHint).setVisibility(mCurrentStep == 2? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the position once, here, so every page below is built for the same orientation.
        mViewModel = mTutorialActivity.getViewModel();
        //向きの取得
        if (mViewModel.getChickenValue() != null) {
            mChickenPosition = mViewModel.getChickenValue().getPosition();
        }
        //PagerViewのセット
        for (int i = 0; i < STEP_MAX; i++) {
            // Example: i = 1 and i = 2 give VIDEO, and i = 0 and i = 3 give IMAGE.
            final MediaType type = (i == 0) || (i == 3) ? MediaType.IMAGE : MediaType.VIDEO;
            final PagerViewInfo info = new PagerViewInfo(mTutorialActivity, i, type, STEP_TEXTS[i], STEP_IMAGES[i]);
            if(type == MediaType.IMAGE){
                // Image pages get the drawable id, e.g. step 0 with RIGHT gives
                // img_setup_06_right.
                info.fragment = new AttachViewFragment(info, getResourceId(i, mChickenPosition));
            }else{
                // Video pages get a new video view for the raw resource, e.g. step 2 with LEFT
                // gives step10_left.
                final TutorialVideoView videoView = new TutorialVideoView(mTutorialActivity, getResourceId(i, mChickenPosition));
                info.fragment = new AttachViewFragment(info, videoView);
            }
            mAttachInfo.add(info);
        }
        //Adapterのセット
        mAdapter = new AttachFragmentPagerAdapter(getChildFragmentManager(), mAttachInfo);

        //PagerViewの設定
        mViewPager = (ViewPager)mSelfView.findViewById(R.id.pager);
        // setOffscreenPageLimit(STEP_MAX) keeps all four pages alive, so each page's view,
        // including its video, is retained while other pages are shown.
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(STEP_MAX);

        // 次へ
        final View nextButton = mSelfView.findViewById(R.id.tvNext);
        nextButton.setOnClickListener(view -> {
            // With STEP_MAX = 4, steps 0 to 2 move to the next page, and step 3 hands over to the
            // action-test step.
            if (mCurrentStep >= STEP_MAX - 1) {
                //終わり次へ
                mTutorialActivity.nextStep(TutorialActivity.STEP_ACTION_TEST);
            }
            else{
                mViewPager.setCurrentItem(mCurrentStep + 1);
            }
        });

        // Opens the support page in the in-app web activity after logging the hint tap.
        mSelfView.findViewById(R.id.tvAttachHint).setOnClickListener(view -> {
            Analytics.sendTutorialAttachmentHintEvent(mTutorialActivity);
            final Intent intent = AppInfoWebActivity.createIntent(mTutorialActivity, AppInfoWebActivity.PAGE_SUPPORT_ATTENTION);
            mTutorialActivity.startActivity(intent);
        });

        //PagerViewのEvent
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Setting mCurrentStep before changePosition matters, because changePosition reads
                // it to pick the text, image and hint visibility.
                mCurrentStep = position;
                ((AttachViewFragment)mAdapter.getItem(position)).videoStart();
                //Title
                changePosition();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Draws step 0 once, because onPageSelected does not fire for the first page.
        changePosition();
    }

    @Override
    public void onActivityResult(int requestCode,  int resultCode, Intent data){

    }

    @Override
    public void onStart(){
        super.onStart();
        // Restores the page that was current before the stop; both fields are null-checked because
        // they are set only in onActivityCreated.
        if(mViewPager != null)
            mViewPager.setCurrentItem(mCurrentStep);
        if(mAdapter != null)
            mAdapter.startVideo();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Pauses the video on every page, not just the current one.
        if(mAdapter != null)
            mAdapter.stopVideo();
    }

    @Override
    public void onDestroy() {
        mCompositeSubscription.clear();
        super.onDestroy();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mTutorialActivity = null;
    }

    /**
     * リソースIDの取得
     * @param stepIndex 番号：0オリジン
     * @param from 向き
     * @return リソースID（該当なしは-1）
     */
    public int getResourceId(final int stepIndex, final ChickenPosition from){
        // Maps a step and a position to a drawable id (steps 0 and 3) or a raw video id (steps 1
        // and 2). Step 1 uses step09 for both sides. E.g. (3, RIGHT) gives img_setup_09_right.
        final int retId;
        if(from == ChickenPosition.RIGHT){
            if(stepIndex == 0){
                retId = R.drawable.img_setup_06_right;
            }else if(stepIndex == 1){
                retId = R.raw.step09;
            }else if(stepIndex == 2) {
                retId = R.raw.step10_right;
            }else if(stepIndex == 3){
                retId = R.drawable.img_setup_09_right;
            }else{
                retId = -1;
            }
        }else if(from == ChickenPosition.LEFT){
            if(stepIndex == 0){
                retId = R.drawable.img_setup_06_left;
            }else if(stepIndex == 1){
                retId = R.raw.step09;
            }else if(stepIndex == 2) {
                retId = R.raw.step10_left;
            }else if(stepIndex == 3){
                retId = R.drawable.img_setup_09_left;
            }else{
                retId = -1;
            }
        }else{
            // Positions other than RIGHT and LEFT get -1 for every step, as do step indexes
            // outside 0 to 3.
            retId = -1;
        }
        return retId;
    }

    /**
     * PagerAdapter
     */
    public static class AttachFragmentPagerAdapter extends FragmentPagerAdapter {

        private List<PagerViewInfo> mAttachList = new ArrayList<>();

        AttachFragmentPagerAdapter(final FragmentManager fm, List<PagerViewInfo> list) {
            super(fm);
            // Keeps the list passed in, which is the fragment's own mAttachInfo, so getItem
            // returns the pages built in onActivityCreated.
            mAttachList = list;
        }

        public int getCount() {
            // Fixed at STEP_MAX rather than the list size; the list must hold at least STEP_MAX
            // entries or getItem fails.
            return STEP_MAX;
        }

        public Fragment getItem(final int position) {
            return mAttachList.get(position).fragment;
        }

        //すべて
        void startVideo(){
            // Restarts every page's video from the top, e.g. both video pages in onStart, not only
            // the visible one.
            for(int i = 0; i < getCount(); i++){
                ((AttachViewFragment)getItem(i)).videoStart();
            }
        }

        void stopVideo(){
            for(int i = 0; i < getCount(); i++){
                ((AttachViewFragment)getItem(i)).videoStop();
            }
        }
    }

    /**
     * PagerViewInfo -- 構造体の意味
     */
    private class PagerViewInfo{
        /**
         * Per-step record. fragment is filled in after construction by onActivityCreated; stepText
         * and stepImg are resource ids for the header.
         */
        AttachViewFragment fragment = null;
        MediaType type = MediaType.IMAGE;
        int stepIndex = 0;
        int stepText = 0;
        int stepImg = 0;
        TutorialVideoView mVideoView = null;

        private PagerViewInfo(final Context context, final int step, final MediaType type, final int stepText, final int stepImg){
            this.stepIndex = step;
            this.type = type;
            this.stepText = stepText;
            this.stepImg = stepImg;
            // Only VIDEO steps get a video view here. The video constructor of AttachViewFragment
            // then replaces it with the view it is given.
            if(type == MediaType.VIDEO){
                if(step == 2 && mChickenPosition == ChickenPosition.RIGHT){
                    mVideoView = new TutorialVideoView(context, getResourceId(step, mChickenPosition));
                }else{
                    mVideoView = new TutorialVideoView(context, getResourceId(step, mChickenPosition));
                }
            }
        }
    }

    /**
     * State is passed through constructors; only the step index goes in the arguments, so a page
     * the fragment manager recreates through the no-arg constructor takes the rest from the page
     * its parent builds again. The lint check for constructors is therefore suppressed.
     */
    @SuppressLint("ValidFragment")
    public static class AttachViewFragment extends Fragment {

        /**
         * Key for the step index, the only page state kept in the fragment's arguments.
         */
        private static final String ARG_STEP = "step";

        private View mSelfView = null;
        public PagerViewInfo mPageInfo = null; //自身を表すデータ構造
        public ImageView mAttachImage = null;

        /**
         * Drawable id for image pages; video pages never set it.
         */
        private int mImgResId;  //メンバに保持

        //コンストラクタ
        public AttachViewFragment(){
        }

        /**
         * Shared by both public constructors; it stores the info and writes the step index to the
         * arguments for the rebuild path in onCreateView.
         */
        private AttachViewFragment(final PagerViewInfo info){
            mPageInfo = info;
            final Bundle args = new Bundle();
            args.putInt(ARG_STEP, info.stepIndex);
            setArguments(args);
        }

        public AttachViewFragment(final PagerViewInfo info, final int resId){
            this(info);
            mImgResId = resId;
        }

        public AttachViewFragment(final PagerViewInfo info, @Nullable TutorialVideoView videoView){
            this(info);
            // Overwrites the info's video view, so videoStart and videoStop act on the view passed
            // in here.
            mPageInfo.mVideoView = videoView;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
            if (mPageInfo == null) {
                // Made by the fragment manager when the activity was recreated. The parent's
                // onActivityCreated has built this step's page again; this instance shares its
                // info and video view, which the parent's adapter starts and stops.
                final AttachViewFragment page = ((TutorialAttachmentFragment) getParentFragment())
                        .mAttachInfo.get(getArguments().getInt(ARG_STEP)).fragment;
                mPageInfo = page.mPageInfo;
                mImgResId = page.mImgResId;
            }
            mSelfView = inflater.inflate(R.layout.fragment_attachment_view, container, false);
            mAttachImage = (ImageView) mSelfView.findViewById(R.id.ivAttachImage);
            mAttachImage.setImageResource(mImgResId);
            //動画の場合はImageViewを隠してVideoViewを表示する
            if(mPageInfo.type == MediaType.VIDEO){
                mAttachImage.setVisibility(View.GONE);
                final LinearLayout contentLayout =  ((LinearLayout)mSelfView.findViewById(R.id.llContent));
                // Cleared first, so the content layout holds only the video view.
                contentLayout.removeAllViews();
                contentLayout.addView(mPageInfo.mVideoView);
            }

            return mSelfView;
        }
        @Override
        public void onDestroyView(){
            // Removing the content children detaches the shared video view. A view can have only
            // one parent, so a later onCreateView could not add it again while it stayed attached
            // here.
            super.onDestroyView();
            ((LinearLayout)mSelfView.findViewById(R.id.llContent)).removeAllViews();
        }

        //動画の再生
        public void videoStart(){
            // Image pages have no video view, so start and stop do nothing for them.
            if (mPageInfo.mVideoView != null) {
                mPageInfo.mVideoView.startFromTop();
            }
        }

        //動画の停止
        public void videoStop(){
            if (mPageInfo.mVideoView != null) {
                mPageInfo.mVideoView.pause();
            }
        }
    }

    /**
     * Decides per step whether a page shows its ImageView or swaps in a video view.
     */
    private enum MediaType {
        IMAGE,
        VIDEO;
    }
}
