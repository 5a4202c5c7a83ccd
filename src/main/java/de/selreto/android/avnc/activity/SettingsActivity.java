/*
 * Builds the general settings screen from an XML resource and mirrors checkbox changes into
 * LvWrapper's Scc preferences under the same keys. AUTO_START and AUTO_START_MOBINT get their
 * listeners at once. Enabling either one refuses the immediate change and asks LvWrapper.queryFv
 * for a licensing answer; that answer's callbacks later check the box themselves. A second queryFv
 * in onCreate chooses which listeners UNLOCK_SCREEN, WAKE_UP and RESTART_ON_IP_CHANGE get: plain
 * ones on onLicensed, and ones that refuse enabling on onDenied or onExpired. Below Android Q,
 * enabling auto start also needs a screen capture permission request, which onActivityResult
 * completes.
 */
package de.selreto.android.avnc.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import app.remote.LicensingCallbacks;

import de.selreto.android.avnc.R;
import de.selreto.android.avnc.lib.LvWrapper;

public class SettingsActivity extends PreferenceActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any findPreference call below, because the lookups by key find
        // preferences created from this resource.
        addPreferencesFromResource(R.xml.pref_general);
        // Returning false from a change listener leaves the checkbox as it was, and returning true
        // lets the new value be stored. So while the licensing answer is pending, the box stays
        // unchecked, and only the callbacks below or onActivityResult can check it.
        final Preference.OnPreferenceChangeListener autoStartListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    LicensingCallbacks callback = new LicensingCallbacks.Stub() {
                        @Override
                        public void onLicensed() {
                            // The branch depends on the exact API level. At 30 or above, the value
                            // is stored and the box is checked here. At exactly 29 (Q), enabling
                            // is refused with a pro-feature dialog and nothing is stored. At 28 or
                            // below, the user must first grant screen capture.
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                                LvWrapper.setSccPreferenceBoolean("AUTO_START", true);
                                ((CheckBoxPreference) preference).setChecked(true);
                            } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
                                // The OK handler does nothing, so the box stays unchecked because
                                // the listener already returned false.
                                new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_pro_feature).setMessage(R.string.msg_autostart_pro_feature)
                                        .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setCancelable(false).show();
                            } else {
                                // Nothing is stored on this path; only a granted permission,
                                // handled in onActivityResult, checks the box and writes true.
                                new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_enable_sc_permission).setMessage(R.string.msg_enable_sc_permission)
                                        .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Request code 1 must match the check in onActivityResult.
                                        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                                        // If there is no MediaProjectionManager, only a toast is
                                        // shown, and the box stays unchecked.
                                        if (manager != null)
                                            SettingsActivity.this.startActivityForResult(manager.createScreenCaptureIntent(), 1);
                                        else
                                            Toast.makeText(SettingsActivity.this, R.string.could_not_start_mp_service, Toast.LENGTH_LONG).show();
                                    }
                                }).setCancelable(false).show();
                            }
                        }

                        @Override
                        public void onDenied() {
                            // A denied or expired licence shows the same dialog and stores
                            // nothing.
                            new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_autostart_full_version_feature)
                                    .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                        }

                        @Override
                        public void onExpired() {
                            new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_autostart_full_version_feature)
                                    .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                        }

                        // These three callbacks are empty, so an error or other result leaves the
                        // box unchecked and nothing stored.
                        @Override
                        public void onResult(int aResult) {
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onFinished() {
                        }
                    };
                    // The answer arrives through the callback after this call, which is why false
                    // is returned immediately instead of waiting.
                    LvWrapper.queryFv(callback);
                    return false;
                } else {
                    // Disabling needs no licence check and is stored and accepted at once.
                    LvWrapper.setSccPreferenceBoolean("AUTO_START", false);
                    return true;
                }
            }
        };
        // With a secure keyguard, enabling is refused with an explanatory dialog. Without one, or
        // if the service is unavailable, the change is accepted. Both values are written to the Scc
        // preference.
        final Preference.OnPreferenceChangeListener unlockScreenListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    KeyguardManager manager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (manager != null && manager.isKeyguardSecure()) {
                        new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_enable_ul_permission).setMessage(R.string.msg_enable_ul_permission)
                                .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setCancelable(false).show();
                        return false;
                    } else {
                        LvWrapper.setSccPreferenceBoolean("UNLOCK_SCREEN", true);
                        return true;
                    }
                } else {
                    LvWrapper.setSccPreferenceBoolean("UNLOCK_SCREEN", false);
                    return true;
                }
            }
        };
        // This is attached instead of unlockScreenListener when the licence is denied or expired.
        // Enabling is refused by a dialog and nothing is stored. Disabling is still allowed and
        // writes false, so a value stored earlier can be cleared.
        final Preference.OnPreferenceChangeListener unlockScreenFullListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_unlocking_full_version_feature)
                            .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
                    return false;
                } else {
                    LvWrapper.setSccPreferenceBoolean("UNLOCK_SCREEN", false);
                    return true;
                }
            }
        };

        // This is the licensed variant for WAKE_UP. It passes either value straight to the Scc
        // preference and accepts the change.
        Preference.OnPreferenceChangeListener wakeUpListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                LvWrapper.setSccPreferenceBoolean("WAKE_UP", (Boolean) newValue);
                return true;
            }
        };
        // This follows the same pattern as unlockScreenFullListener, but for WAKE_UP: enabling is
        // refused by a dialog, and disabling writes false.
        final Preference.OnPreferenceChangeListener wakeUpFullListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_wakeup_full_version_feature)
                            .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
                    return false;
                } else {
                    LvWrapper.setSccPreferenceBoolean("WAKE_UP", false);
                    return true;
                }
            }
        };

        // This follows the same pattern for RESTART_ON_IP_CHANGE, with a generic licensed-only
        // message.
        final Preference.OnPreferenceChangeListener restartFullListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_feature_licenced_only)
                            .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
                    return false;
                } else {
                    LvWrapper.setSccPreferenceBoolean("RESTART_ON_IP_CHANGE", false);
                    return true;
                }
            }
        };
        // This is the licensed variant for RESTART_ON_IP_CHANGE. Both values are written through
        // and accepted.
        Preference.OnPreferenceChangeListener restartListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                LvWrapper.setSccPreferenceBoolean("RESTART_ON_IP_CHANGE", (Boolean) newValue);
                return true;
            }
        };
        // This works like autoStartListener, but the version gate differs. Only API 28 (P) exactly
        // is refused with the pro-feature dialog. Every other level goes on to the licence query,
        // with no screen capture step.
        final Preference.OnPreferenceChangeListener autoStartMobintListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P) {
                        new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_pro_feature).setMessage(R.string.msg_autostart_pro_feature)
                                .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setCancelable(false).show();
                        return false;
                    }
                    LicensingCallbacks callback = new LicensingCallbacks.Stub() {
                        @Override
                        public void onLicensed() {
                            // A licensed user must still confirm a warning. Continue checks the
                            // box and stores true. Cancel unchecks it, which matches the state
                            // left by returning false, and stores nothing.
                            new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_warning).setMessage(R.string.msg_enable_md_permission)
                                    .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CheckBoxPreference) SettingsActivity.this.findPreference("AUTO_START_MOBINT")).setChecked(true);
                                    LvWrapper.setSccPreferenceBoolean("AUTO_START_MOBINT", true);
                                }
                            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CheckBoxPreference) SettingsActivity.this.findPreference("AUTO_START_MOBINT")).setChecked(false);
                                }
                            }).setCancelable(false).show();
                        }

                        @Override
                        public void onDenied() {
                            // A denied or expired licence shows the same dialog, and the box stays
                            // unchecked.
                            new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_autostart_full_version_feature)
                                    .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                        }

                        @Override
                        public void onExpired() {
                            new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.tit_full_version_feature).setMessage(R.string.msg_autostart_full_version_feature)
                                    .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                        }

                        // These three callbacks are empty; as with auto start, an error leaves the
                        // box unchecked.
                        @Override
                        public void onResult(int aResult) {
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onFinished() {
                        }
                    };
                    LvWrapper.queryFv(callback);
                    // The box may be checked later by the Continue button, once the licence answer
                    // and the user's confirmation arrive.
                    return false;
                }
                // This is reached when the box is unchecked (newValue false), so disabling is
                // always stored and accepted.
                LvWrapper.setSccPreferenceBoolean("AUTO_START_MOBINT", false);
                return true;
            }
        };
        // These two listeners are attached whether or not a licence exists, because each one runs
        // its own licence query per change.
        findPreference("AUTO_START").setOnPreferenceChangeListener(autoStartListener);
        findPreference("AUTO_START_MOBINT").setOnPreferenceChangeListener(autoStartMobintListener);

        // The unrestricted listeners are attached only when the full version is licensed
        LicensingCallbacks aLicenceCb = new LicensingCallbacks.Stub() {
            @Override
            public void onLicensed() {
                // These three listeners accept both values and write them to the Scc preference.
                // unlockScreenListener is the exception: it can still refuse enabling when the
                // keyguard is secure.
                SettingsActivity.this.findPreference("UNLOCK_SCREEN").setOnPreferenceChangeListener(unlockScreenListener);
                SettingsActivity.this.findPreference("WAKE_UP").setOnPreferenceChangeListener(wakeUpListener);
                SettingsActivity.this.findPreference("RESTART_ON_IP_CHANGE").setOnPreferenceChangeListener(restartListener);
            }

            @Override
            public void onDenied() {
                // onDenied and onExpired attach the same three restricting listeners.
                SettingsActivity.this.findPreference("UNLOCK_SCREEN").setOnPreferenceChangeListener(unlockScreenFullListener);
                SettingsActivity.this.findPreference("WAKE_UP").setOnPreferenceChangeListener(wakeUpFullListener);
                SettingsActivity.this.findPreference("RESTART_ON_IP_CHANGE").setOnPreferenceChangeListener(restartFullListener);
            }

            @Override
            public void onExpired() {
                SettingsActivity.this.findPreference("UNLOCK_SCREEN").setOnPreferenceChangeListener(unlockScreenFullListener);
                SettingsActivity.this.findPreference("WAKE_UP").setOnPreferenceChangeListener(wakeUpFullListener);
                SettingsActivity.this.findPreference("RESTART_ON_IP_CHANGE").setOnPreferenceChangeListener(restartFullListener);
            }

            @Override
            public void onResult(int aResult) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onFinished() {
            }
        };
        // Until onLicensed, onDenied or onExpired runs, the three preferences above have no
        // listener set here. Toggling them is then accepted without reaching
        // setSccPreferenceBoolean. onResult, onError and onFinished attach nothing.
        LvWrapper.queryFv(aLicenceCb);
    }

    // Result of the screen capture permission request (request code 1)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (requestCode == 1) {
            // Any result but RESULT_OK, including a dismissed permission prompt, unchecks the box
            // and leaves the stored Scc value untouched.
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, R.string.must_provide_sc_permission, Toast.LENGTH_LONG).show();
                ((CheckBoxPreference) findPreference("AUTO_START")).setChecked(false);
            } else {
                ((CheckBoxPreference) findPreference("AUTO_START")).setChecked(true);
                // Only a granted permission stores true. This completes the below-Q path of
                // autoStartListener, which returned false earlier.
                LvWrapper.setSccPreferenceBoolean("AUTO_START", true);
            }
        }
    }
}
