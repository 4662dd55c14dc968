/*
 * A FrameLayout header that inflates view_ab and offers a title, left and right icons, an optional
 * options-menu button and an equalizer indicator. init inflates and binds the child views, applies
 * styled attributes by index, then wires the click handling. Most actions go to the hosting
 * Activity when the context is one. setViewsLock toggles viewsLocked, which blocks the options
 * popup and the relayed right-side click. It does not block the back button or the equalizer.
 * setEqualizerVisible shows or hides the equalizer image and starts or stops its frame animation.
 */
package com.brimevan.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.activities.NowPlayingConfigActivity;
import com.brimevan.android.libraries.LayoutUtils;

/**
 * The global custom action bar
 */
public class ABView extends FrameLayout {

    private TextView titleLeft;
    private ImageView ivLeft;
    public ImageView ivRight;
    private ViewGroup upWrapper;
    public ViewGroup rightWrapper;
    private FrameLayout header;

    // equalizer
    private ImageView ivEqu;
    private ImageView ivEquPaused;
    private AnimationDrawable equalizerAnimation;
    public boolean showOptionsMenu;

    private boolean showBackButton;
    /**
     * Set only through setViewsLock; listeners installed with setLeftAction or setRightAction do
     * not check it.
     */
    private boolean viewsLocked;

    /**
     * Recorded once after the first layout pass; nothing else in this class reads it.
     */
    private int wrapperWidth;

    public ABView(Context context) {
        this(context, null);
    }

    public ABView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ABView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation must come before bindViews, because findViewById searches the children added
        // here.
        inflate(context, R.layout.view_ab, this);
        bindViews();
        // Without attributes, as from the one-argument constructor, the header and title keep the
        // colors from the layout and no back listener is set.
        if (attrs != null) {
            // The numeric indices are positions inside R.styleable.ABView, so reordering that
            // attribute set changes which value each index reads.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ABView);
            if (attributes != null) {
                // background color
                if (attributes.hasValue(0)) {
                    // An unset background falls back to mm_grey_light_3 and an unset title color
                    // to black.
                    header.setBackgroundColor(attributes.getColor(0,
                            getResources().getColor(R.color.mm_grey_light_3)));
                } else {
                    header.setBackgroundColor(getResources().getColor(R.color.mm_grey_light_3));
                }
                // title color
                if (attributes.hasValue(1)) {
                    titleLeft.setTextColor(attributes.getColor(1,
                            getResources().getColor(R.color.black)));
                } else {
                    titleLeft.setTextColor(getResources().getColor(R.color.black));
                }
                // title text
                if (attributes.hasValue(2)) {
                    String title = attributes.getString(2);
                    titleLeft.setText(title);
                }
                // back button config
                showBackButton = attributes.getBoolean(5, false);
                // left icon
                if (attributes.hasValue(3)) {
                    Drawable iconLeft = attributes.getDrawable(3);
                    if (iconLeft != null) {
                        ivLeft.setImageDrawable(iconLeft);
                    }
                }
                // right icon
                if (attributes.hasValue(4)) {
                    Drawable iconRight = attributes.getDrawable(4);
                    if (iconRight != null) {
                        ivRight.setImageDrawable(iconRight);
                    }
                }
                // options menu button config
                showOptionsMenu = attributes.getBoolean(6, false);
                // add the options menu button only if there is no permanent hardware menu key
                if (showOptionsMenu) {
                    // On devices with a hardware menu key the button stays in its layout
                    // visibility and gets no listener.
                    if (!ViewConfiguration.get(getContext()).hasPermanentMenuKey()) {
                        final ImageView optionsButton = (ImageView) findViewById(R.id.iv_options_menu);
                        // show button
                        optionsButton.setVisibility(View.VISIBLE);
                        // set listener to show menu
                        optionsButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Context context = getContext();
                                // The popup needs the context to be an Activity, because each
                                // chosen item goes to that Activity's onOptionsItemSelected, just
                                // like an action bar item.
                                if (context != null && context instanceof Activity && !viewsLocked) {
                                    PopupMenu popup = new PopupMenu(context, optionsButton);
                                    popup.getMenuInflater().inflate(R.menu.library_menu, popup.getMenu());
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            return ((Activity) context).onOptionsItemSelected(item);
                                        }
                                    });
                                    popup.show();
                                }
                            }
                        });
                    }
                }
                // Runs only after every index has been read, and only when attributes is non-null.
                attributes.recycle();
            }
        }
        if (showBackButton) {
            // Replaced if setLeftAction is called later.
            ivLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    if (context != null && context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                }
            });
        }

        // this is to make sure only one of the right view will be clickable
        rightWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the wrapper go to the first visible, clickable child only, so at most
                // one right-hand action fires per tap.
                if (!viewsLocked) {
                    // find which view is visible and perform click on it
                    for (int i = 0; i < rightWrapper.getChildCount(); i++) {
                        View view = rightWrapper.getChildAt(i);
                        if (view != null && view.isClickable() && view.getVisibility() == View.VISIBLE) {
                            view.performClick();
                            break;
                        }
                    }
                }
            }
        });
        // listen for the first layout to record the wrapper width
        LayoutUtils.addGlobalLayoutListener(upWrapper, new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                //so it won't be invoked anymore
                LayoutUtils.removeGlobalLayoutListener(upWrapper, this);
                wrapperWidth = upWrapper.getMeasuredWidth();
                int paddingAdded = getMeasuredWidth() - wrapperWidth * 2;
            }
        });
        // The playing and paused equalizer images share one handler, so both open the same screen.
        OnClickListener equalizerClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNowPlayingConfig(v);
            }
        };
        ivEqu.setOnClickListener(equalizerClick);
        ivEquPaused.setOnClickListener(equalizerClick);
    }

    private void openNowPlayingConfig(View v) {
        Context context = getContext();
        // The screen starts only from an Activity context; otherwise the tap does nothing.
        if (context != null && context instanceof Activity) {
            Intent intent = new Intent(context, NowPlayingConfigActivity.class);
            context.startActivity(intent);
        }
    }

    private void bindViews() {
        header = (FrameLayout) findViewById(R.id.abv_header);
        titleLeft = (TextView) findViewById(R.id.abv_title_left);
        titleLeft.setVisibility(View.VISIBLE);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        upWrapper = (ViewGroup) findViewById(R.id.up_wrapper);
        rightWrapper = (ViewGroup) findViewById(R.id.right_wrapper);
        //equalizer
        ivEqu = (ImageView) findViewById(R.id.iv_equ);
        ivEquPaused = (ImageView) findViewById(R.id.iv_equ_paused);
        // The background of iv_equ must be an AnimationDrawable, or this cast throws while the
        // view is built.
        equalizerAnimation = (AnimationDrawable) ivEqu.getBackground();
    }

    public void setTitleRightMargin(float rightMargin) {
        // The cast requires the title's parent to be a LinearLayout; requestLayout applies the new
        // margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLeft.getLayoutParams();
        params.rightMargin = (int) rightMargin;
        titleLeft.requestLayout();
    }

    /**
     * isSmall swaps in the equalizer drawable, so the animation is fetched again from the new
     * background. Otherwise start and stop would act on the old drawable. Only ivEqu is shown or
     * hidden; ivEquPaused is left as it is.
     */
    public void setEqualizerVisible(boolean visible, boolean isSmall) {
        if (isSmall) {
            ivEqu.setBackgroundResource(R.drawable.equalizer);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivEqu.getLayoutParams();
            // getDimension returns pixels as a float, truncated here.
            params.rightMargin = (int) getContext().getResources().getDimension(R.dimen.equalizer_nav_margin);
            ivEqu.requestLayout();
            equalizerAnimation = (AnimationDrawable) ivEqu.getBackground();
        }

        ivEqu.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Start and stop run only when they change the state, so repeated calls with the same flag
        // do nothing.
        if (visible && !equalizerAnimation.isRunning()) {
            equalizerAnimation.start();
        } else if (!visible && equalizerAnimation.isRunning()) {
            equalizerAnimation.stop();
        }
    }

    public boolean isViewsLocked() {
        return viewsLocked;
    }

    public ImageView getIvLeft() {
        return ivLeft;
    }

    public ImageView getIvRight() {
        return ivRight;
    }

    public void setLeftAction(OnClickListener onClickListener) {
        ivLeft.setOnClickListener(onClickListener);
    }

    public void setLeftImageResource(int resId) {
        ivLeft.setImageResource(resId);
    }

    public void setRightAction(OnClickListener onClickListener) {
        ivRight.setOnClickListener(onClickListener);
    }

    public void setRightImageResource(int resId) {
        ivRight.setImageResource(resId);
    }

    public void setTitle(String title) {
        titleLeft.setText(title);
    }

    public void setTitleMargin(float value) {
        // Same LinearLayout parent requirement as setTitleRightMargin, but for the left margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLeft.getLayoutParams();
        params.leftMargin = (int) value;
        titleLeft.requestLayout();
    }

    public void setViewsLock(boolean isLocked) {
        viewsLocked = isLocked;
    }
}
