/*
 * Pages through three guide images in an ImageSwitcher with fade animations, moving one image per
 * horizontal swipe longer than 10 pixels. The "flag" extra picks the ending: "help" lets a left
 * swipe on the last image close the screen, while any other value shows a button there that opens
 * the main screen. The touch listener and changePosition share index, and changePosition keeps the
 * button's visibility in step with it.
 */
package com.syremex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class UserGuideActivity extends Activity implements ViewSwitcher.ViewFactory {

    private ImageSwitcher is;

    /**
     * Display order of the guide pages; index points into this array.
     */
    private static final Integer[] imagelist = {R.drawable.guide_0,
                                                R.drawable.guide_1,
                                                R.drawable.guide_2};
    private Button btnGoHomePage;
    private int downX;
    private int upX;

    /**
     * Current page, starting at the first image and changed only by the swipe handler.
     */
    private int index = 0;
    private String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        super.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        is = (ImageSwitcher) findViewById(R.id.switcher);
        btnGoHomePage = (Button) findViewById(R.id.guide_gohomepage);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the screen runs in "guide" mode.
        if (bundle != null && !bundle.isEmpty()) {
            flag = bundle.getString("flag");
        } else {
            flag = "guide";
        }

        // The factory must be set before setImageResource, because the switcher builds its image
        // views through makeView.
        is.setFactory(this);

        is.setInAnimation(AnimationUtils.loadAnimation(this,
                                                       android.R.anim.fade_in));

        is.setOutAnimation(AnimationUtils.loadAnimation(this,
                                                        android.R.anim.fade_out));

        is.setImageResource(imagelist[index]);

        is.setOnTouchListener(new View.OnTouchListener() {
                @Override
                    public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The X position at touch-down is compared with the one at touch-up. For
                        // example, down at 200 and up at 100 gives downX - upX = 100, which is
                        // over 10 and moves to the next page.
                        downX = (int) event.getX();

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        upX = (int) event.getX();

                        // A right swipe moves back one page, except on the first page.
                        if (upX - downX > 10) {
                            if (index != 0) {
                                index--;
                                changePosition(index);
                            }
                        } else if (downX - upX > 10) {
                            // On the last page, a left swipe closes the screen only in "help"
                            // mode; in guide mode nothing happens and the button is the way
                            // forward.
                            if (index == imagelist.length - 1) {
                                if (flag.equalsIgnoreCase("help"))
                                    finish();
                            } else {
                                index++;
                                changePosition(index);
                            }

                        }

                    } else {
                        // Events other than down and up, such as moves, return false.
                        handled = false;
                    }
                    return handled;
                }
            });

        btnGoHomePage.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    startActivity(new Intent(UserGuideActivity.this,
                                             MainActivity.class));
                    finish();
                }
            });
    }

    /**
     * Shows the home button only on the last page outside "help" mode and hides it on every other
     * page, then shows the image for the page.
     */
    private void changePosition(int index) {

        if (index == imagelist.length - 1
            && !flag.equalsIgnoreCase("help")) {
            btnGoHomePage.setVisibility(View.VISIBLE);
        } else if (index == imagelist.length) {

            finish();
        } else {
            btnGoHomePage.setVisibility(View.GONE);
        }

        is.setImageResource(imagelist[index]);
    }

    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundResource(R.drawable.bg_page_home);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                              FrameLayout.LayoutParams.FILL_PARENT,
                              FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
}
