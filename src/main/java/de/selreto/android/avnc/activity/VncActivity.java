/*
 * Drives the app's main screen. Its start button runs a chain of checks before LvWrapper starts a
 * session, and the same button stops a session that is running. The chain runs
 * showAccessibilityWarning, verifyConnectionPreconditions, checkInputMethod,
 * ensureOverlayPermission and startSession, then either startLvConnection or showDemoWarning.
 * Declining a required step stops the chain, while the optional warnings offer a way to skip to
 * the next step. The interfaces implemented here let LvWrapper push connection, licensing, message
 * and error events back, and these update the button, the status texts and the menu. Callbacks are
 * registered in onResume and removed in onPause, and every dialog shown here uses the fragment tag
 * "ALPHA_VNC".
 */
package de.selreto.android.avnc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;

import app.remote.ConnectedCallback;
import app.remote.LicensingCallbacks;
import app.remote.MessageListener;
import app.remote.PbCallbacks;

import de.selreto.android.avnc.R;
import de.selreto.android.avnc.dialog.AboutDialog;
import de.selreto.android.avnc.dialog.CheckboxDialog;
import de.selreto.android.avnc.dialog.ConnectionDialog;
import de.selreto.android.avnc.dialog.HelpDialog;
import de.selreto.android.avnc.dialog.LegalNoticeDialog;
import de.selreto.android.avnc.dialog.SettingsDialog;
import de.selreto.android.avnc.dialog.WhatsNewDialog;
import de.selreto.android.avnc.lib.LvWrapper;

import java.util.Objects;

/**
 * The activity is its own receiver for SettingsDialog changes and for the MessageListener,
 * LicensingCallbacks, PbCallbacks and ConnectedCallback interfaces, so the same instance is handed
 * to LvWrapper, the unregister task and registerDev.
 */
public class VncActivity extends Activity implements SettingsDialog.OnSettingsChangedListener,
        MessageListener, LicensingCallbacks, PbCallbacks, ConnectedCallback {

    /**
     * Refreshed from LvWrapper.getIpAddress in onResume, showConnected and startLvConnection; only
     * showConnected displays it, together with the port.
     */
    private String ipAddress;
    private Button startButton;
    private TextView passwordStatus;
    /**
     * Its maximum comes from onVolume and its position from onSeek, both PbCallbacks events.
     */
    private ProgressBar timeProgress;
    private TextView connectionStatus;
    /**
     * Stays false until LvWrapper answers with the onConnected callback set up in onCreate and
     * detectTelevision runs; until then every check treats the device as not a TV.
     */
    private boolean isTelevision;

    /**
     * First step of the start chain. On a TV, or when LvWrapper.isAcEnabled is true, it moves on
     * at once. Otherwise it warns: only the cancel button goes on to
     * verifyConnectionPreconditions, while going to settings ends the chain, so the user taps
     * start again after changing the setting.
     */
    private void showAccessibilityWarning() {

        if (isTelevision || LvWrapper.isAcEnabled()) {
            verifyConnectionPreconditions();
        } else {
            new AlertDialog.Builder(this).setTitle(getString(R.string.tit_ac_service_warning)).setIcon(R.drawable.ic_launcher)
                    .setMessage(getString(R.string.msg_ac_service_warning))
                    .setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            // resolveActivity returns null when no activity handles the settings
                            // intent, so the fallback dialog asks for manual setup instead of
                            // calling startActivity, which would throw ActivityNotFoundException.
                            if (accessibilitySettingsIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(accessibilitySettingsIntent);
                            } else {
                                new AlertDialog.Builder(VncActivity.this).setTitle("Error")
                                        .setMessage("Could not find the default accessibility settings activity. Please adjust accessibility manually!").show();
                            }
                        }
                    }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    verifyConnectionPreconditions();
                }
            }).show();

        }
    }

    /**
     * Passes a LicensingCallbacks stub to LvWrapper.queryFv and acts only on its reply. onLicensed
     * connects directly, and onDenied and onExpired go through the demo warning. onFinished,
     * onError and onResult do nothing, so the session is not started.
     */
    private void startSession() {
        LvWrapper.queryFv(new LicensingCallbacks.Stub() {

            @Override
            public void onFinished() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onLicensed() {
                startLvConnection();
            }

            @Override
            public void onDenied() {
                showDemoWarning();
            }

            @Override
            public void onExpired() {
                showDemoWarning();
            }

            @Override
            public void onResult(int result) {

            }
        });
    }

    /**
     * Below API 23 on devices that are not TVs, it checks that an input method from this app's
     * package is enabled and selected before going on to ensureOverlayPermission. On a TV, or on
     * API 23 and above, it goes straight there. In each warning dialog the Skip button continues
     * the chain, while the positive button opens the picker or settings and leaves the user to
     * start again.
     */
    private void checkInputMethod() {

        if (isTelevision || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ensureOverlayPermission();
            return;
        }

        final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean imeEnabled = false;
        String packageName = getApplicationContext().getPackageName();
        // A null InputMethodManager makes requireNonNull throw NullPointerException instead of
        // treating the list as empty. The loop stops at the first enabled input method whose
        // package equals this app's package.
        for (InputMethodInfo imi : Objects.requireNonNull(im != null ? im.getEnabledInputMethodList() : null)) {
            if (imi.getPackageName().equals(packageName)) {
                imeEnabled = true;
                break;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (imeEnabled) {
            InputMethodSubtype ims = im.getCurrentInputMethodSubtype();
            // Being enabled is not enough: the current subtype must carry the extra value
            // "avncInput" equal to "true". A null subtype, or any other value, leads to the
            // selection warning.
            if (ims != null && "true".equals(ims.getExtraValueOf("avncInput"))) {
                ensureOverlayPermission();
            } else if (prefs.getBoolean("SHOW_KEYBOARD_WARNING", true)) {
                CheckboxDialog dialog = new CheckboxDialog();
                int text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.string.msg_input_select_hint : R.string.msg_input_select;
                boolean isChecked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                dialog.setMessageResId(R.string.dont_ask_again);
                dialog.setPrefKey("SHOW_KEYBOARD_WARNING");
                dialog.setTitle(getString(R.string.tit_input_select));
                dialog.setMessage(getString(text));
                dialog.setChecked(isChecked);
                dialog.setPositiveButton(getString(R.string.switch_keyboard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the system picker; the start chain does not resume from here.
                        im.showInputMethodPicker();
                    }
                });
                dialog.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ensureOverlayPermission();
                    }
                });
                dialog.show(getFragmentManager(), "ALPHA_VNC");
            } else
                ensureOverlayPermission();

        } else {
            // Reads the same SHOW_KEYBOARD_WARNING key as the selection warning, so one stored
            // false suppresses both dialogs.
            if (prefs.getBoolean("SHOW_KEYBOARD_WARNING", true)) {
                CheckboxDialog dialog = new CheckboxDialog();

                int text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.string.msg_input_hint : R.string.msg_input_enable;
                boolean isChecked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

                dialog.setMessageResId(R.string.dont_ask_again);

                dialog.setPrefKey("SHOW_KEYBOARD_WARNING");
                dialog.setTitle(getString(R.string.tit_input_enable));
                dialog.setMessage(getString(text));
                dialog.setChecked(isChecked);
                dialog.setPositiveButton(getString(R.string.open_input_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If no activity handles the input settings intent, a toast is shown
                        // instead; in either case the chain does not continue from this button.
                        try {
                            startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(VncActivity.this, R.string.input_settings_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ensureOverlayPermission();
                    }
                });
                dialog.show(getFragmentManager(), "ALPHA_VNC");
            } else
                ensureOverlayPermission();

        }
    }

    /**
     * Sets isTelevision from the current UI mode type; its only caller is the LvWrapper
     * onConnected callback created in onCreate.
     */
    private void detectTelevision() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Second step. When LvWrapper.isConnected is false, only an information dialog with an empty
     * OK handler appears, and the chain stops there.
     */
    private void verifyConnectionPreconditions() {
        if (LvWrapper.isConnected()) {
            // mobile_data_warning defaults to true; when it is false the network type is not
            // checked and checkInputMethod runs directly.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mobile_data_warning", true)) {
                // Any network but mobile data goes straight on. Mobile data asks first, and choosing
                // to proceed calls onMobIntAllowed(true) before continuing.
                if (LvWrapper.getNetworkType() != ConnectivityManager.TYPE_MOBILE) {
                    checkInputMethod();
                } else {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.tit_mobile_data_warning)).setIcon(R.drawable.ic_launcher)
                            .setMessage(getString(R.string.msg_mobile_data_warning))
                            .setPositiveButton(getString(R.string.button_proceed), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LvWrapper.onMobIntAllowed(true);
                                    checkInputMethod();
                                }
                            }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves onMobIntAllowed uncalled and the chain stopped.
                            Toast.makeText(VncActivity.this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT).show();
                        }
                    }).show();
                }
            } else
                checkInputMethod();
        } else {
            new AlertDialog.Builder(this).setTitle(getString(R.string.tit_no_connection)).setIcon(R.drawable.ic_launcher)
                    .setMessage(getString(R.string.msg_no_connection))
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    /**
     * Attaches a popup copy of the options menu to the round icon; the LvWrapper callback in
     * onCreate installs it only when isTelevision is true.
     */
    private void setupRoundIconMenu() {
        final View roundIcon = findViewById(R.id.roundIcon);
        roundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PopupMenu popupMenu = new PopupMenu(VncActivity.this, v, Gravity.BOTTOM);
                popupMenu.inflate(R.menu.vnc);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handles the same ids as onOptionsItemSelected; ids that are not listed
                        // reach the default branch, and every id is then passed on to the
                        // superclass's onMenuItemSelected.
                        final int itemId = item.getItemId();
                        switch (itemId) {
                            case R.id.action_about:
                                new AboutDialog().show(getFragmentManager(), "ALPHA_VNC");
                                break;
                            case R.id.action_legal:
                                new LegalNoticeDialog().show(getFragmentManager(), "ALPHA_VNC");
                                break;
                            case R.id.action_purchase:
                                showPurchaseDialog();
                                break;
                            case R.id.action_reverse_connection:
                                showReverseConnectionDialog();
                                break;
                            case R.id.action_settings:
                                startActivity(new Intent(VncActivity.this, SettingsActivity.class));
                                break;
                            case R.id.action_unregister:
                                showUnregisterDialog();
                                break;
                            default:
                                break;
                        }

                        return VncActivity.super.onMenuItemSelected(itemId, item);
                    }
                });

                // Purchase and unregister visibility follow the queryFv reply: onLicensed hides
                // purchase and shows unregister, onDenied shows purchase, and the other replies
                // keep the values from the menu resource.
                LvWrapper.queryFv(new LicensingCallbacks.Stub() {

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onLicensed() {
                        popupMenu.getMenu().findItem(R.id.action_purchase).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.action_unregister).setVisible(true);
                    }

                    @Override
                    public void onDenied() {
                        popupMenu.getMenu().findItem(R.id.action_purchase).setVisible(true);
                    }

                    @Override
                    public void onExpired() {

                    }

                    @Override
                    public void onResult(int result) {

                    }
                });

                // The reverse connection entry is visible only while LvWrapper.isScRunning is
                // true.
                popupMenu.getMenu().findItem(R.id.action_reverse_connection).setVisible(LvWrapper.isScRunning());
                popupMenu.show();
            }

        });
    }

    private void showReverseConnectionDialog() {
        new ConnectionDialog().show(getFragmentManager(), "ALPHA_VNC");
    }

    /**
     * Shows the licence terms, with Linkify.ALL turning web addresses, email addresses, phone
     * numbers and map addresses in the text into tappable links. Continue then moves on to account
     * selection.
     */
    private void showPurchaseDialog() {
        SpannableString s = new SpannableString(getString(R.string.license_terms));
        Linkify.addLinks(s, Linkify.ALL);

        new AlertDialog.Builder(this).setTitle(getString(R.string.purchase_terms))
                .setIcon(R.drawable.ic_launcher).setMessage(s)
                .setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Offers only accounts of type "com.google" without forcing the
                            // prompt; the chosen account comes back in onActivityResult under
                            // request code 5.
                            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null,
                                    null);
                            startActivityForResult(intent, 5);
                        } catch (ActivityNotFoundException e) {
                            // When no account picker activity exists, the address is asked for
                            // directly, without the explanation step used after a cancelled
                            // picker.
                            showEmailDialog(false);
                        }
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(VncActivity.this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Puts the button into its active stop state and shows the address and port as "Connected
     * at:", a line break, then address:port. 5901 is the default value passed to
     * getSccPreferenceInt for SESSION_PORT.
     */
    @SuppressLint("SetTextI18n")
    private void showConnected() {

        this.ipAddress = LvWrapper.getIpAddress();

        startButton.setBackgroundResource(R.drawable.circle_active);
        startButton.setText(getString(R.string.button_stop));
        int port =LvWrapper.getSccPreferenceInt("SESSION_PORT", 5901);
        connectionStatus.setTextAppearance(this, R.style.connection_text_enabled);
        connectionStatus.setText("Connected at:\n" +ipAddress+ ":" + port);

        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the reverse connection
        // entry follows the new running state.
        invalidateOptionsMenu();

        // When LvWrapper.isAcEnabled is false, the ac_view_only_mode toast is shown; the connected
        // display stays as set above either way.
        if (!LvWrapper.isAcEnabled()) {
            Toast.makeText(this, R.string.ac_view_only_mode, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the button and status to the stopped look. The button background comes from the
     * queryFv reply: the normal circle when licensed and circle_disabled when denied, with other
     * replies leaving it as it was. Text, style and menu are set directly, without waiting for
     * that reply.
     */
    private void showDisconnected() {

        LvWrapper.queryFv(new LicensingCallbacks.Stub() {

            @Override
            public void onFinished() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onLicensed() {
                startButton.setBackgroundResource(R.drawable.circle);
            }

            @Override
            public void onDenied() {
                startButton.setBackgroundResource(R.drawable.circle_disabled);
            }

            @Override
            public void onExpired() {

            }

            @Override
            public void onResult(int result) {

            }
        });

        startButton.setText(getString(R.string.button_start));
        connectionStatus.setTextAppearance(this, R.style.connection_text);
        connectionStatus.setText(getString(R.string.msg_disconnected));
        invalidateOptionsMenu();
    }

    /**
     * Reached only from startSession on onDenied or onExpired. SHOW_DEMO_WARNING defaults to true,
     * and once it reads false the session starts without the dialog.
     */
    private void showDemoWarning() {

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_DEMO_WARNING", true)) {
            CheckboxDialog dialog = new CheckboxDialog();
            dialog.setMessageResId(R.string.dont_show_again);

            dialog.setPrefKey("SHOW_DEMO_WARNING");
            dialog.setTitle(getString(R.string.tit_demo_version));
            // getTimeLimit is divided by 1000 and then by 60 with integer division, so 1800000
            // gives 30 and 119999 gives 1.
            dialog.setMessage(getString(R.string.msg_demo_version, LvWrapper.getTimeLimit() / 1000 / 60));
            // Continue starts the session anyway; Purchase opens the terms dialog instead and does
            // not start it.
            dialog.setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startLvConnection();
                }
            });
            dialog.setNegativeButton(getString(R.string.button_purchase), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showPurchaseDialog();
                }
            });
            dialog.show(getFragmentManager(), "ALPHA_VNC");
        } else
            startLvConnection();
    }

    /**
     * explainFirst adds an explanatory step before the address input; it is used after the account
     * picker is cancelled. The same input view goes into only one dialog either way.
     */
    private void showEmailDialog(boolean explainFirst) {
        // Set up the input
        final EditText emailInput = new EditText(this);

        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if (explainFirst)
            new AlertDialog.Builder(this).setTitle(R.string.email_address).setMessage(R.string.please_enter_email)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new AlertDialog.Builder(VncActivity.this).setTitle(R.string.email_address).setMessage(R.string.enter_email_address)
                                    .setView(emailInput).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The text is passed to registerDev exactly as typed,
                                            // with this activity as the callback receiver.
                                            LvWrapper.registerDev(emailInput.getText().toString(), VncActivity.this);
                                        }
                                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Toast.makeText(VncActivity.this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }).show();
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(VncActivity.this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT).show();
                }
            }).show();
        else
            new AlertDialog.Builder(this).setTitle(R.string.email_address).setMessage(R.string.enter_email_address).setView(emailInput)
                    .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LvWrapper.registerDev(emailInput.getText().toString(), VncActivity.this);
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(VncActivity.this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    /**
     * Shows WhatsNewDialog once per new versionCode, on API 24 and above. A missing preference
     * counts as 70: with versionCode 75 the dialog shows and 75 is stored, and the next launch
     * compares 75 < 75 and skips it. A versionCode of 70 or less never shows it.
     */
    private void showWhatsNewIfUpdated() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int appVersion = packageInfo.versionCode;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && prefs.getInt("WHATS_NEW_PREF_VERSION", 70) < appVersion) {
                // The new version is stored before show is called, so if show throws
                // IllegalStateException, which is caught below and ignored, the dialog is not
                // offered again for that version.
                prefs.edit().putInt("WHATS_NEW_PREF_VERSION", appVersion).apply();

                new WhatsNewDialog().show(getFragmentManager(), "ALPHA_VNC");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry is only logged; nothing is stored and no dialog is shown.
            Log.e("VncActivity" , "Package info not found...", e);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Last step of the start chain. After start(false), this activity is registered for connection
     * events, and its onConnected switches the screen to showConnected.
     */
    private void startLvConnection() {


        ipAddress =  LvWrapper.getIpAddress();
        LvWrapper.start(false);
        LvWrapper.registerConnectionCallback(this);
    }

    /**
     * The stopped look is applied right after stop, without waiting for a disconnect callback.
     */
    private void stopConnection() {
        LvWrapper.stop();
        showDisconnected();
    }

    /**
     * Continue runs an UnregisterDeviceTask that is given this activity twice; Cancel only shows a
     * toast.
     */
    private void showUnregisterDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.action_unregister_device)).setIcon(R.drawable.ic_launcher)
                .setMessage(getString(R.string.msg_unregister_device))
                .setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        new UnregisterDeviceTask(VncActivity.this, VncActivity.this).execute();
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(VncActivity.this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    /**
     * runOnUiThread runs the update at once on the UI thread and otherwise posts it there, so the
     * view changes always happen on the UI thread.
     */
    @Override
    public void onDisconnected() {

        runOnUiThread(new Runnable() {

            public void run() {

                Toast.makeText(VncActivity.this, R.string.msg_net_disconnected, Toast.LENGTH_LONG).show();
                showDisconnected();
            }
        });
    }

    /**
     * A PbCallbacks event that resets the stopped look; onSeek and onVolume set the position and
     * maximum of timeProgress.
     */
    @Override
    public void onPlay() {
        showDisconnected();
    }

    @Override
    public void onSeek(int progress) {
        timeProgress.setProgress(progress);
    }

    /**
     * Restores the normal button background; onResult also calls it after stopping a running
     * session.
     */
    @Override
    public void onReady() {
        startButton.setBackgroundResource(R.drawable.circle);
    }

    public void ensureOverlayPermission() {

        // The overlay permission is only requested when not on a TV, on API 23 or above, and when
        // the accessibility service is off. In every other case the session starts at once.
        if (!isTelevision && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !LvWrapper.isAcEnabled()) {
            // When the permission is missing, the system settings screen opens under request code
            // 9 and onActivityResult continues the chain. If no activity can show that screen, OK
            // in the dialog starts the session without the permission.
            if (!Settings.canDrawOverlays(this)) {
                Intent intent =
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 9);
                }
                else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.no_control)
                            .setMessage(R.string.system_overlay_not_found)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startSession();
                                }
                            }).show();
                }
            } else
                startSession();

        } else {
            startSession();
        }
    }

    /**
     * Licensing events here only refresh the menu, so onCreateOptionsMenu queries queryFv again
     * and updates purchase and unregister.
     */
    @Override
    public void onLicensed() {
        invalidateOptionsMenu();
    }

    /**
     * After authentication the screen is reset to the stopped look, which also refreshes the
     * button from queryFv.
     */
    @Override
    public void onAuthenticated() {
        showDisconnected();
    }

    @Override
    public void onDenied() {
        invalidateOptionsMenu();
    }

    /**
     * Shows the message as a long toast and resets the stopped look, both on the UI thread.
     */
    @Override
    public void onMessage(final String message) {

        runOnUiThread(new Runnable() {

            public void run() {

                Toast.makeText(VncActivity.this, message, Toast.LENGTH_LONG).show();
                showDisconnected();
            }
        });
    }

    /**
     * Handles the reply to unregistration. It shows the result number in the success text, and if
     * a session is running it stops it, calls stopPb and restores the button through onReady. It
     * then calls handleUnr and refreshes the menu.
     */
    @Override
    public void onResult(int result) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.action_unregister_device)).setIcon(R.drawable.ic_launcher)
                .setMessage(getString(R.string.unregister_success, result))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

        if (LvWrapper.isScRunning()) {
            stopConnection();
            LvWrapper.stopPb();
            onReady();
        }
        LvWrapper.handleUnr();
        invalidateOptionsMenu();

    }

    /**
     * Switches to the connected look on the UI thread, since showConnected changes views.
     */
    @Override
    public void onConnected() {
        runOnUiThread(new Runnable() {

            public void run() {
                showConnected();
            }
        });
    }

    @Override
    public void onVolume(int volume) {
        timeProgress.setMax(volume);
    }

    /**
     * The SettingsDialog listener, also called once LvWrapper connects in onCreate. It hides
     * passwordStatus when a session password is set and shows it otherwise; hiding it also hides
     * any connect-failure text written there.
     */
    @Override
    public void apply() {
        if (LvWrapper.isSessionPasswordSet()) {
            passwordStatus.setVisibility(View.GONE);
        } else
            passwordStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExpired() {
        invalidateOptionsMenu();
    }




    /**
     * Request code 5 is the account picker from showPurchaseDialog: on success the account name
     * from the "authAccount" extra is registered, and any other result falls back to the email
     * dialog with explanation. Request code 9 is the overlay settings screen: on API 23 and above
     * the permission is checked again and a missing one cancels with a toast, while below API 23
     * the session starts.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK)
                LvWrapper.registerDev(data.getStringExtra("authAccount"), this);
            else
                showEmailDialog(true);

        } else if (requestCode == 9) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startSession();
                } else
                    Toast.makeText(this, getString(R.string.msg_action_cancelled), Toast.LENGTH_SHORT).show();
            } else {
                startSession();
            }
        }
    }

    /**
     * Shows the layout with the button in the circle_disabled state, then starts LvWrapper with
     * the application context, this class's canonical name and the package name. The normal
     * button, initLc, the password status and the TV setup all wait for the onConnected callback
     * passed here.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vnc);

        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        startButton = findViewById(R.id.startButton);
        connectionStatus = findViewById(R.id.connectionStatus);
        passwordStatus = findViewById(R.id.passwordStatus);
        timeProgress = findViewById(R.id.timeProgress);

        startButton.setBackgroundResource(R.drawable.circle_disabled);
        invalidateOptionsMenu();
        showWhatsNewIfUpdated();

        LvWrapper.LvCallbacks callbacks = new LvWrapper.LvCallbacks() {
            @Override
            public void onConnected() {
                startButton.setBackgroundResource(R.drawable.circle);
                LvWrapper.initLc(VncActivity.this);

                VncActivity.this.apply();

                detectTelevision();

                if(isTelevision){
                    setupRoundIconMenu();
                }


            }

            // If LvWrapper fails to connect, passwordStatus is reused to show the failure text.
            @Override
            public void onConnectFailed() {
                passwordStatus.setText(R.string.sccservice_failed_connect);
                passwordStatus.setVisibility(View.VISIBLE);
            }
        };
        LvWrapper.initialize(getApplicationContext(), VncActivity.class.getCanonicalName(), "de.selreto.android.avnc", callbacks);

    }

    /**
     * Rebuilt on each invalidateOptionsMenu call. Purchase and unregister follow the queryFv reply
     * as in the round icon popup, and reverse connection follows isScRunning.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vnc, menu);

        LvWrapper.queryFv(new LicensingCallbacks.Stub() {

            @Override
            public void onFinished() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onLicensed() {
                menu.findItem(R.id.action_purchase).setVisible(false);
                menu.findItem(R.id.action_unregister).setVisible(true);
            }

            @Override
            public void onDenied() {
                menu.findItem(R.id.action_purchase).setVisible(true);

            }

            @Override
            public void onExpired() {

            }

            @Override
            public void onResult(int result) {

            }
        });

        menu.findItem(R.id.action_reverse_connection).setVisible(LvWrapper.isScRunning());

        return true;
    }

    /**
     * Licensing success shows a confirmation and calls stopPb. The stopped look is reset only when
     * no session is running, so the display of an active session is kept.
     */
    @Override
    public void onFinished() {

        new AlertDialog.Builder(this).setTitle(getString(R.string.tit_license_success))
                .setIcon(R.drawable.ic_launcher).setMessage(getString(R.string.license_success))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

        LvWrapper.stopPb();

        if (!LvWrapper.isScRunning())
            showDisconnected();

        invalidateOptionsMenu();
    }

    public void onHelp(View view) {

        new HelpDialog().show(getFragmentManager(), "ALPHA_VNC");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the task to the background instead of finishing the activity; repeats from a
        // held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_about:
                new AboutDialog().show(getFragmentManager(), "ALPHA_VNC");
                break;
            case R.id.action_legal:
                new LegalNoticeDialog().show(getFragmentManager(), "ALPHA_VNC");
                break;
            case R.id.action_purchase:
                showPurchaseDialog();
                break;
            case R.id.action_reverse_connection:
                showReverseConnectionDialog();
                break;
            case R.id.action_settings:
                startActivity(new Intent(VncActivity.this, SettingsActivity.class));
                break;
            case R.id.action_unregister:
                showUnregisterDialog();
                break;
        }

        // The superclass result is returned for every id, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with onResume: callbacks are attached only while the activity is resumed, apart from
     * the connection callback that startLvConnection also registers.
     */
    @Override protected void onPause() {

        super.onPause();
        LvWrapper.unregisterPbCallbacks();
        LvWrapper.unregisterConnectionCallback();

    }

    /**
     * Registers the callbacks again and rebuilds the screen from LvWrapper state, since events
     * sent while paused found no registered callback. When LvWrapper.ready is true, the normal
     * button background is set directly.
     */
    @Override protected void onResume() {

        super.onResume();
        LvWrapper.registerPbCallbacks(this);
        LvWrapper.registerConnectionCallback(this);

        ipAddress = LvWrapper.getIpAddress();

        if (LvWrapper.isScRunning()) {
            showConnected();
        } else {
            showDisconnected();

            if (LvWrapper.ready()) {
                startButton.setBackgroundResource(R.drawable.circle);
            }
        }
    }

    public void onSettings(View view) {

        new SettingsDialog().show(getFragmentManager(), "ALPHA_VNC");
    }



    @Override protected void onStart() {
        super.onStart();

    }

    /**
     * The start button. A running session is stopped; otherwise the chain begins at
     * showAccessibilityWarning, but only when LvWrapper.ready is true, so taps before that do
     * nothing.
     */
    public void onStartVnc(View view) {

        if (LvWrapper.isScRunning()) {
            stopConnection();
            return;
        }
        if (LvWrapper.ready()){
            showAccessibilityWarning();}
    }




    @Override
    public void onError() {
        invalidateOptionsMenu();
    }

    /**
     * A timeout closes the activity with finish.
     */
    @Override
    public void onTimeout() {
        finish();
    }

    /**
     * The dialog has a title and the message but no buttons, so it is closed with back or by
     * tapping outside it.
     */
    @Override
    public void onVncError(String message) {

        new AlertDialog.Builder(this).setTitle(getString(R.string.vncError)).setMessage(message).show();
    }



    @Override
    public IBinder asBinder() {
        return null;
    }

}
