/*
 * Runs the launch screen: a three-beat heart animation over a sample workout display, then either
 * the agreement screen or a title fade, and finally the hand-off to MainActivity. onPostCreate
 * picks the path. It sets pendingStart when the app is not yet marked ready (and marks it) or the
 * agreement is already accepted; otherwise it shows the agreement scene at once and restores the
 * saved checkbox states. onResume consumes pendingStart and, after 500 ms, starts fadeInHeader and
 * pulseHeartBeat. pulseHeartBeat re-runs itself from its own end listener, counting beats in
 * pulseCount, and after the third beat calls showEula or fadeToTitle. Both endings reach
 * checkStorageAndContinue, which may show a storage error dialog before openMainActivity finishes
 * the splash.
 */
package com.dorrodex.jabit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrodex.jabit.views.HeartBeatView;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.views.GlassButtonLeft;
import com.dorrodex.jabitcommon.views.IntervalProgressRing;
import com.dorrodex.jabitcommon.views.IntervalTimeLeftText;
import com.dorrodex.jabitcommon.views.WorkoutProgressRing;

public class SplashActivity extends android.support.v7.app.AppCompatActivity {

    private TextView titleView;
    private TextView subtitleView;
    private TextView subtitleView2;
    private ViewGroup rootLayout;
    private Handler handler;
    private HeartBeatView heartBeat;
    private IntervalTimeLeftText timeLeftText;
    /**
     * Number of beats started so far; updateTimeLeft turns it into the countdown, and the end of
     * each beat uses it to stop the chain after three.
     */
    private int pulseCount = 0;
    /**
     * Set in onPostCreate and cleared in onResume, so the animation is scheduled once per activity
     * instance even if onResume runs again later.
     */
    private boolean pendingStart;

    //region EULA

    private Scene splashScene;
    private Scene eulaScene;

    /**
     * nextLink, termsBox and policyBox are assigned only by the agreement scene's enter action and
     * stay null until that scene has entered, hence the null checks in onPostCreate and
     * onSaveInstanceState.
     */
    private TextView nextLink;
    private CheckBox termsBox;
    private CheckBox policyBox;

    /**
     * The enter action is set before either branch because both TransitionManager.go and
     * Scene.enter run it once the agreement layout is in rootLayout, and only then do the links
     * and checkboxes it wires up exist.
     */
    private void showEula(boolean animate) {
        eulaScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                // Passing 0 clears all system UI visibility flags, so the agreement shows with the
                // default system bars.
                getWindow().getDecorView().setSystemUiVisibility(0);

                ViewGroup sceneRoot = eulaScene.getSceneRoot();

                TextView termsText = (TextView) sceneRoot.findViewById(R.id.tvLinkTerms);
                TextView policyText = (TextView) sceneRoot.findViewById(R.id.tvLinkPolicy);

                termsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each link opens DocumentActivity with a display title in the "title"
                        // extra and an HTML file name in the "file" extra.
                        Intent intent = new Intent(getBaseContext(), DocumentActivity.class);
                        intent.putExtra("title", getString(R.string.eula_terms));
                        intent.putExtra("file", "Terms.html");
                        startActivity(intent);
                    }
                });

                policyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getBaseContext(), DocumentActivity.class);
                        intent.putExtra("title", getString(R.string.eula_policy));
                        intent.putExtra("file", "PrivacyPolicy.html");
                        startActivity(intent);
                    }
                });

                // ORing in the underline flag keeps the existing paint flags.
                termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                policyText.setPaintFlags(policyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                nextLink = (TextView) sceneRoot.findViewById(R.id.tvLinkNext);
                nextLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        acceptAndContinue();
                    }
                });

                termsBox = (CheckBox) sceneRoot.findViewById(R.id.cbTerms);
                policyBox = (CheckBox) sceneRoot.findViewById(R.id.cbPolicy);

                // Toggling either box recomputes whether Next is enabled.
                termsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateNextEnabled();
                    }
                });
                policyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateNextEnabled();
                    }
                });
            }
        });

        if (animate) {
            TransitionSet set = new TransitionSet();

            // ChangeBounds moves the header, agreement block and ring from their splash positions
            // into the new layout over 1 s, overshooting slightly at the end.
            Transition header = new android.transition.ChangeBounds();
            header.setDuration(1000L);
            header.setInterpolator(new OvershootInterpolator());
            header.addTarget(R.id.splash_header);
            header.addTarget(R.id.eula);
            header.addTarget(R.id.ring);

            set.addTransition(header);

            // The splash titles fade out in 300 ms. The agreement titles fade in from 1000 ms to
            // 2000 ms, after the bounds change has settled.
            Transition titles = new android.transition.Fade(android.transition.Fade.OUT);
            titles.setDuration(300L);
            titles.addTarget(R.id.tvTitle);
            titles.addTarget(R.id.justAnother);

            set.addTransition(titles);

            Transition subtitles2 = new android.transition.Fade(android.transition.Fade.IN);
            subtitles2.setDuration(1000L);
            subtitles2.setStartDelay(1000L);
            subtitles2.addTarget(R.id.tvTitle2);
            subtitles2.addTarget(R.id.justAnother2);

            set.addTransition(subtitles2);

            TransitionManager.go(eulaScene, set);
        } else {
            // Without animation the scenes are swapped directly; enter() still runs the enter
            // action set above.
            splashScene.exit();
            eulaScene.enter();
        }
    }

    //endregion

    private void updateTimeLeft() {
        // Countdown in milliseconds: pulseCount 0 shows 27000, after the first beat 26000, after
        // the third 24000.
        timeLeftText.setMSLeft((27 - pulseCount) * 1000);
    }

    /**
     * All five animators run in one AnimatorSet. The heart beat line fades out while the three
     * title texts fade in over 500 ms, then the header fades out from 1000 ms to 1500 ms.
     */
    private void fadeToTitle() {

        ObjectAnimator heartBeatFade = ObjectAnimator.ofFloat(findViewById(R.id.heartBeatView), "alpha", 1, 0);
        heartBeatFade.setDuration(500);

        ObjectAnimator justAnotherFade = ObjectAnimator.ofFloat(subtitleView, "alpha", 0, 1);
        justAnotherFade.setDuration(500);

        ObjectAnimator swiftIntervalsFade = ObjectAnimator.ofFloat(subtitleView2, "alpha", 0, 1);
        swiftIntervalsFade.setDuration(500);

        ObjectAnimator jabitFade = ObjectAnimator.ofFloat(titleView, "alpha", 0, 1);
        jabitFade.setDuration(500);

        // Only this animator carries a listener because it ends last, at 1500 ms, so the hand-off
        // waits until every fade has finished.
        ObjectAnimator ringFade = ObjectAnimator.ofFloat(splashHeader, "alpha", 1, 0);
        ringFade.setStartDelay(1000);
        ringFade.setDuration(500);
        ringFade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Standard animators also call onAnimationEnd after a cancel, so the hand-off runs
                // either way, unless the user has left the splash meanwhile.
                if (!isFinishing()) {
                    checkStorageAndContinue();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(heartBeatFade, ringFade, justAnotherFade, swiftIntervalsFade, jabitFade);
        animatorSet.start();
    }

    private View splashHeader;

    /**
     * Reveals the header hidden in onCreate, fading it in over 500 ms alongside the first beat.
     */
    private void fadeInHeader() {
        ObjectAnimator ringFade = ObjectAnimator.ofFloat(splashHeader, "alpha", 0, 1);
        ringFade.setDuration(500);
        ringFade.start();
    }

    private View ringView;

    /**
     * One beat lasts 1000 ms. The heart beat line scrolls its position from 0 to 1 linearly, and
     * the ring swells to 1.2 between 375 and 500 ms, then shrinks back between 500 and 625 ms. The
     * counter is raised first so the listeners below see this beat's number.
     */
    private void pulseHeartBeat() {
        pulseCount++;

        ObjectAnimator scrollAnimator = ObjectAnimator.ofFloat(heartBeat, "position", 0, 1);
        scrollAnimator.setDuration(1000);
        scrollAnimator.setInterpolator(new LinearInterpolator());

        ObjectAnimator ringUpPulseAnimatorX = ObjectAnimator.ofFloat(ringView, "scaleX", 1, 1.2f);
        ObjectAnimator ringUpPulseAnimatorY = ObjectAnimator.ofFloat(ringView, "scaleY", 1, 1.2f);

        ringUpPulseAnimatorX.setStartDelay(375);
        ringUpPulseAnimatorX.setDuration(125);
        ringUpPulseAnimatorX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The countdown ticks at the ring's peak, 500 ms into each beat.
                updateTimeLeft();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // The Y animators copy X's delay and duration so the ring scales evenly in both
        // directions.
        ringUpPulseAnimatorY.setStartDelay(ringUpPulseAnimatorX.getStartDelay());
        ringUpPulseAnimatorY.setDuration(ringUpPulseAnimatorX.getDuration());

        ObjectAnimator ringDownPulseAnimatorX = ObjectAnimator.ofFloat(ringView, "scaleX", 1.2f, 1);
        ObjectAnimator ringDownPulseAnimatorY = ObjectAnimator.ofFloat(ringView, "scaleY", 1.2f, 1);

        ringDownPulseAnimatorX.setStartDelay(500);
        ringDownPulseAnimatorX.setDuration(125);

        ringDownPulseAnimatorY.setStartDelay(ringDownPulseAnimatorX.getStartDelay());
        ringDownPulseAnimatorY.setDuration(ringDownPulseAnimatorX.getDuration());

        AnimatorSet animatorSet = new AnimatorSet();
        // Chaining hangs off the scroll animator because it is the last one to end, at 1000 ms.
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Beats 1 and 2 chain another pulse; after the third, the agreement flag decides
                // between the agreement and the title fade. A splash the user has left stops here.
                if (isFinishing()) {
                    return;
                } else if (pulseCount < 3) {
                    pulseHeartBeat();
                } else {
                    if (!App.getInstance().getSettings().isEulaAccepted()) {
                        showEula(true);
                    } else {
                        fadeToTitle();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animatorSet.playTogether(scrollAnimator, ringUpPulseAnimatorX, ringUpPulseAnimatorY, ringDownPulseAnimatorX, ringDownPulseAnimatorY);
        animatorSet.start();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already on top of the task instead of
     * stacking another. finish() drops the splash from the back stack so Back never returns to it,
     * and the fade pair replaces the default activity transition.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    /**
     * Next is enabled only while both boxes are checked.
     */
    private void updateNextEnabled() {
        nextLink.setEnabled(termsBox.isChecked() && policyBox.isChecked());
    }

    /**
     * The guard repeats the rule in updateNextEnabled, so this method stores acceptance only when
     * both boxes are checked.
     */
    private void acceptAndContinue() {

        if (!termsBox.isChecked() || !policyBox.isChecked()) {
            return;
        }

        // Once this is stored, onPostCreate takes the pulse path on later launches, and the third
        // beat goes to fadeToTitle instead of the agreement.
        App.getInstance().getSettings().setEulaAccepted(true);

        WorkoutListActivity.initialize(this, false);

        checkStorageAndContinue();
    }

    /**
     * Both branches end in openMainActivity. When storage is not ready, the user first has to
     * press OK on the error dialog.
     */
    private void checkStorageAndContinue() {
        if (!App.getInstance().isStorageReady()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AppThemeDialog);
            builder.setMessage(R.string.error_mkdir);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openMainActivity();
                }
            });
            builder.show();
        } else {
            openMainActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        titleView = (TextView) findViewById(R.id.tvTitle);
        subtitleView = (TextView) findViewById(R.id.justAnother);
        subtitleView2 = (TextView) findViewById(R.id.justAnother2);

        // The fonts come from asset files. The null checks leave the layout's typeface in place if
        // none is returned.
        Typeface orbitronBlack = Typeface.createFromAsset(getAssets(), "Orbitron Black.ttf");
        Typeface orbitronLight = Typeface.createFromAsset(getAssets(), "Orbitron Light.ttf");

        if (orbitronBlack != null) {
            titleView.setTypeface(orbitronBlack);
        }

        if (orbitronLight != null) {
            subtitleView.setTypeface(orbitronLight);
            subtitleView2.setTypeface(orbitronLight);
        }

        // The titles start invisible so fadeToTitle can fade them in.
        titleView.setAlpha(0);
        subtitleView.setAlpha(0);
        subtitleView2.setAlpha(0);

        handler = new Handler();

        rootLayout = (ViewGroup) findViewById(R.id.root_layout);

        // The splash scene wraps the already inflated splash_root so it can be exited. The
        // agreement scene inflates its own layout into the same rootLayout.
        splashScene = new Scene(rootLayout, findViewById(R.id.splash_root));
        eulaScene = Scene.getSceneForLayout(rootLayout, R.layout.activity_splash_eula, this);

        splashHeader = findViewById(R.id.splash_header);
        splashHeader.setAlpha(0);

        heartBeat = (HeartBeatView) findViewById(R.id.heartBeatView);

        ringView = findViewById(R.id.ring);
        // The ring starts at 1.2 scale.
        ringView.setScaleX(1.2f);
        ringView.setScaleY(1.2f);

        GlassButtonLeft nextButton = (GlassButtonLeft) findViewById(R.id.btnNext);
        nextButton.setIsRightButton(true);

        GlassButtonLeft cancelButton = (GlassButtonLeft) findViewById(R.id.btnPrevious);

        // Fixed sample values decorate the splash: the workout ring at 12 of 60 and the interval
        // ring at 40 of 60, in Extreme intensity colors.
        WorkoutProgressRing workoutProgressRing = (WorkoutProgressRing) findViewById(R.id.progressWorkout);
        workoutProgressRing.setMax(60);
        workoutProgressRing.setProgress(12);

        IntervalProgressRing intervalProgressRing = (IntervalProgressRing) findViewById(R.id.progressSeconds);
        intervalProgressRing.setActiveColors(
                DisplayUtils.getIntensityColor(this, Intensity.Extreme, true),
                DisplayUtils.getIntensityColor(this, Intensity.Extreme, false)
        );
        intervalProgressRing.setMax(60);
        intervalProgressRing.setProgress(40);

        timeLeftText = (IntervalTimeLeftText) findViewById(R.id.tvTime);
        // Shows 27000 ms before the first beat.
        updateTimeLeft();

        // Sizes the ring and heart beat heights from the root's smaller side once layout gives a
        // non-zero size, at min / 2.5. For example, 1080×1920 gives 432 px. The listener removes
        // itself so this runs once, and the change is posted so it applies after the current
        // layout pass rather than during it.
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;

                int min = Math.min(width, height);

                if (min > 0) {
                    final int fheight = (int) (min / 2.5f);
                    rootLayout.removeOnLayoutChangeListener(this);
                    rootLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = ringView.getLayoutParams();
                            params.height = fheight;
                            ringView.setLayoutParams(params);

                            params = heartBeat.getLayoutParams();
                            params.height = fheight;
                            heartBeat.setLayoutParams(params);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // For example, a splash recreated after rotation, with the app already ready and the
        // agreement still unaccepted, goes straight to the agreement without animation.
        if (!App.getInstance().isReady() || App.getInstance().getSettings().isEulaAccepted()) {
            App.getInstance().setReady(true);

            pendingStart = true;
            return;
        }

        showEula(false);

        // The checkboxes are restored only after showEula has created them. setChecked fires their
        // listeners, so Next's enabled state follows.
        if (policyBox != null && savedInstanceState != null && savedInstanceState.containsKey("policyAccepted")) {
            policyBox.setChecked(savedInstanceState.getBoolean("policyAccepted", false));
        }

        if (termsBox != null && savedInstanceState != null && savedInstanceState.containsKey("termsAccepted")) {
            termsBox.setChecked(savedInstanceState.getBoolean("termsAccepted", false));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingStart) {
            pendingStart = false;

            // The header and the first beat start 500 ms after resuming.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeInHeader();
                    pulseHeartBeat();
                }
            }, 500);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only checked states are written. A missing key leaves the box as the agreement layout
        // inflates it.
        if (policyBox != null && policyBox.isChecked()) {
            outState.putBoolean("policyAccepted", true);
        }

        if (termsBox != null && termsBox.isChecked()) {
            outState.putBoolean("termsAccepted", true);
        }
    }
}
