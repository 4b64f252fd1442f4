package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.ActionSpinnerAdapter;
import com.zalvavel.smartswitch.adapters.DaySpinnerAdapter;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Fragment that shows a device's schedules and the dialog for adding or editing one. Times are
 * held as seconds since local midnight. Days are 0 for everyday or 1 to 7 for one weekday,
 * matching Calendar.DAY_OF_WEEK.
 */
public class DeviceListFragment extends Fragment {
    private Dialog mScheduleDialog;
    private TimePickerDialog mTimeDialog;
    private Dialog mTimeErrorDialog;
    private boolean mTimeSetCanceled = false;
    private UserData mUserData;
    private DbMgr mDbMgr;
    private int mSkipUpdateScheduleId = -1;
    private boolean mDialogVisible = false;

    /**
     * Builds and shows the add/modify schedule dialog. A null currentSchedule means a new schedule
     * for switch currentIndex. Otherwise currentSchedule is edited in place. scheduleList is the
     * set the result is checked against for conflicts, and it must not be null. deviceData
     * supplies the time zone and the device-side schedule entries.
     */
    private void showScheduleDialog(final ArrayList<ScheduleData> scheduleList,
                                    final ScheduleData currentSchedule, final DeviceData deviceData,
                                    final int currentIndex) {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.schedule_dialog_layout, null);

        String[] action_array = getResources().getStringArray(R.array.action_array);
        String[] tempDay_array = getResources().getStringArray(R.array.day_array);
        // One slot longer than the day names, because position 0 is "everyday". So start_day
        // positions 0..7 mean day values 0..7 directly, while end_day positions 0..6 mean day
        // values 1..7. Every read or write of end_day therefore adds or subtracts one.
        String[] day_array = new String[tempDay_array.length + 1];
        ActionSpinnerAdapter actionAdapterFrom = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, action_array);
        ActionSpinnerAdapter actionAdapterTo = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, action_array);
        // The adapter receives day_array while it is still empty. It is filled further down,
        // before start_day gets this adapter, so the spinner never sees the empty slots.
        DaySpinnerAdapter dayAdapterFrom = new DaySpinnerAdapter(getActivity(), R.layout.action_spinner_item, day_array);
        DaySpinnerAdapter dayAdapterTo = new DaySpinnerAdapter(getActivity(), R.layout.action_spinner_item, tempDay_array);

        TextView cancel_btn = (TextView)dialog_layout.findViewById(R.id.cancel_btn);
        TextView add_btn = (TextView)dialog_layout.findViewById(R.id.add_btn);
        TextView title = (TextView)dialog_layout.findViewById(R.id.title);
        final TextView start_time = (TextView)dialog_layout.findViewById(R.id.start_time_text);
        final TextView start_time_am = (TextView)dialog_layout.findViewById(R.id.start_time_am_pm);
        final TextView end_time = (TextView)dialog_layout.findViewById(R.id.end_time_text);
        final TextView end_time_am = (TextView)dialog_layout.findViewById(R.id.end_time_am_pm);
        final Spinner start_action = (Spinner)dialog_layout.findViewById(R.id.start_action_spinner);
        final Spinner end_action = (Spinner)dialog_layout.findViewById(R.id.end_action_spinner);
        final Spinner start_day = (Spinner)dialog_layout.findViewById(R.id.start_day_spinner);
        final Spinner end_day = (Spinner)dialog_layout.findViewById(R.id.end_day_spinner);
        final CheckBox repeat = (CheckBox)dialog_layout.findViewById(R.id.repeat_checkbox);
        final EditText name_edittext = (EditText)dialog_layout.findViewById(R.id.name_text);

        alt_bld.setView(dialog_layout);
        // Not cancelable, so the dialog closes only through the cancel and add buttons. Both of
        // those keep mScheduleDialog and mDialogVisible in step.
        alt_bld.setCancelable(false);

        // Only one schedule dialog is kept. A previous one still showing is closed before its
        // reference is replaced.
        if ((mScheduleDialog != null) && (mScheduleDialog.isShowing())) {
            mScheduleDialog.dismiss();
            mScheduleDialog = null;
        }
        mDialogVisible = false;
        mScheduleDialog = alt_bld.create();

        start_action.setAdapter(actionAdapterFrom);
        // The start action defaults to position 1 and the end action to 0. The end spinner is
        // disabled because the start_action listener below always sets it to the opposite of the
        // start action.
        start_action.setSelection(1);
        end_action.setAdapter(actionAdapterTo);
        end_action.setEnabled(false);
        end_action.setSelection(0);

        // This must run before start_day.setAdapter so that the spinner's first layout shows the
        // "everyday" label and the seven day names.
        day_array[0] = getString(R.string.everyday);
        System.arraycopy(tempDay_array, 0, day_array, 1, tempDay_array.length);

        start_day.setAdapter(dayAdapterFrom);
        end_day.setAdapter(dayAdapterTo);

        start_day.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing everyday hides the end day, forces repeat on and locks it, then tells
                // the user why. Any other day shows the end day again and unlocks repeat, but
                // leaves its checked state as it is.
                if (i == 0) {
                    // Alert user of restrictions related to EVERYDAY
                    AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                    end_day.setVisibility(View.INVISIBLE);
                    repeat.setChecked(true);
                    repeat.setEnabled(false);

                    TextView title = (TextView) errorDialog.findViewById(R.id.title);
                    TextView message = (TextView) errorDialog.findViewById(R.id.message);
                    Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                    Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                    title.setText(getString(R.string.info));
                    message.setText(getString(R.string.info_only_same_day_hour));

                    bld.setView(errorDialog);
                    final AlertDialog dialog = bld.create();

                    if (btnNagetive.getVisibility() == View.VISIBLE) {
                        btnNagetive.setVisibility(View.GONE);
                    }
                    if (btnPositive.getVisibility() != View.VISIBLE) {
                        btnPositive.setVisibility(View.VISIBLE);
                    }
                    btnPositive.setText(getString(R.string.ok));
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Shown only while the activity is not finishing, so the dialog is not
                    // attached to a window that is going away.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!getActivity().isFinishing()) {
                                dialog.show();
                            }
                        }
                    });

                } else {
                    end_day.setVisibility(View.VISIBLE);
                    repeat.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Editing: fill the fields from the stored schedule. Stored times may fall outside
        // 0..86399 s, so they are first brought back into one day before being shown.
        if (currentSchedule != null) {
            ScheduleTimeData startTime = currentSchedule.getStartTimeData();
            ScheduleTimeData endTime = currentSchedule.getEndTimeData();
            long s_time = startTime.getTime();
            long e_time = endTime.getTime();
            int sDay = startTime.getDay();
            int eDay = endTime.getDay();

            // Bring times outside of one day back into range, shifting the day accordingly
            if (s_time < 0) {
                s_time += (24 * 60 * 60);
                if (sDay != 0) {
                    if (sDay == 1) {
                        sDay = 7;
                    } else {
                        --sDay;
                    }
                }
            } else if (s_time >= (24 * 60 * 60)) {
                s_time -= (24 * 60 * 60);
                if (sDay != 0) {
                    if (sDay == 7) {
                        sDay = 1;
                    } else {
                        ++sDay;
                    }
                }
            }

            if (e_time < 0) {
                e_time += (24 * 60 * 60);
                if (eDay != 0) {
                    if (eDay == 1) {
                        eDay = 7;
                    } else {
                        --eDay;
                    }
                }
            } else if (e_time >= (24 * 60 * 60)) {
                e_time -= (24 * 60 * 60);
                if (eDay != 0) {
                    if (eDay == 7) {
                        eDay = 1;
                    } else {
                        ++eDay;
                    }
                }
            }

            // The normalised seconds are kept for the tag before s_time is reduced to minutes. For
            // example, 30600 gives hour 8 and minute 30.
            long sTimeLong = s_time;
            int sHour = (int)(s_time / 3600);
            s_time %= 3600;
            int sMin = (int)(s_time / 60);

            long eTimeLong = e_time;
            int eHour = (int)(e_time / 3600);
            e_time %= 3600;
            int eMin = (int)(e_time / 60);

            if (sMin == 60) {
                sMin = 0;
            }

            if (eMin == 60) {
                eMin = 0;
            }

            // Converts the hour to a 12-hour display. Hour 0 shows as 12 AM, 12 stays 12 PM, and
            // 13..23 become 1..11 PM. A value of 1 in start_am or end_am means AM.
            int start_am, end_am;
            if (sHour == 0) {
                sHour = 12;
                start_am = 1;
            } else if (sHour >= 12) {
                if (sHour > 12) {
                    sHour -= 12;
                }
                start_am = 0;
            } else {
                start_am = 1;
            }

            if (eHour == 0) {
                eHour = 12;
                end_am = 1;
            } else if (eHour >= 12) {
                if (eHour > 12) {
                    eHour -= 12;
                }
                end_am = 0;
            } else {
                end_am = 1;
            }

            start_time.setText(String.format("%d:%s", sHour, Utils.IntegerTo2DigitString(sMin)));
            // The tag holds the time as a boxed Long in seconds since midnight. The click handlers
            // and the add button cast it back with (long), so anything else stored here would fail
            // that cast.
            start_time.setTag(sTimeLong);
            start_time_am.setText(start_am != 0 ? getString(R.string.am) : getString(R.string.pm));

            end_time.setText(String.format("%d:%s", eHour, Utils.IntegerTo2DigitString(eMin)));
            end_time.setTag(eTimeLong);
            end_time_am.setText(end_am != 0 ? getString(R.string.am) : getString(R.string.pm));

            repeat.setChecked(startTime.isRepeat() == 1);
            name_edittext.setText(currentSchedule.getName());

            title.setText(getString(R.string.schedule_title));
            // start_day position equals the stored day value directly. end_day is one lower
            // because it has no everyday slot.
            start_day.setSelection(sDay);
            end_day.setSelection(eDay - 1);

            // Command values are used directly as action spinner positions. So the order of
            // action_array must match the command numbering.
            start_action.setSelection(startTime.getCommand());
            end_action.setSelection(endTime.getCommand());

            add_btn.setText(getString(R.string.modify));

        } else {
            // New schedule: defaults come from the current time in the device's time zone, not the
            // phone's. Start is one minute ahead and end two minutes ahead. For example, 10:59
            // gives a start of 11:00 and an end of 11:01.
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
            long timeInSec = Utils.getTimeInSec();
            calendar.setTimeInMillis(timeInSec * 1000);
            int today = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(calendar.HOUR_OF_DAY);
            int currentMin = calendar.get(calendar.MINUTE);

            int startMin = currentMin + 1;
            int endMin = currentMin + 2;
            int startHour;
            int endHour = currentHour;
            // Hours as shown on a 12-hour clock
            int startDisplayHour;
            int endDisplayHour;
            String start_am = getString(R.string.am);
            String end_am = getString(R.string.am);

            // A minute carry past 59 moves the start into the next hour. For example, 10:59 plus
            // one minute gives 0 minutes with startHour 11.
            if (startMin >= 60) {
                startMin %= 60;
                startHour = currentHour + 1;
                if (startHour != 0) {
                    if (startHour >= 12) {
                        startDisplayHour = (startHour > 12) ? startHour - 12 : startHour;
                        start_am = getString(R.string.pm);
                        // The AM/PM tag uses 1 for PM and 0 for AM. This is the opposite of the
                        // start_am flag used in the editing branch.
                        start_time_am.setTag(1);
                    } else {
                        startDisplayHour = startHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    start_time_am.setTag(0);
                    startDisplayHour = 12;
                }
            } else {
                startHour = currentHour;
                if (startHour != 0) {
                    if (startHour >= 12) {
                        startDisplayHour = (startHour > 12) ? startHour - 12 : startHour;
                        start_am = getString(R.string.pm);
                        start_time_am.setTag(1);
                    } else {
                        startDisplayHour = startHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    start_time_am.setTag(0);
                    startDisplayHour = 12;
                }
            }

            if (endMin >= 60) {
                endMin %= 60;
                ++endHour;
                if (endHour != 0) {
                    if (endHour >= 12) {
                        endDisplayHour = (endHour > 12) ? endHour - 12 : endHour;
                        end_am = getString(R.string.pm);
                        end_time_am.setTag(1);
                    } else {
                        endDisplayHour = endHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    end_time_am.setTag(0);
                    endDisplayHour = 12;
                }
            } else {
                if (endHour != 0) {
                    if (endHour >= 12) {
                        endDisplayHour = (endHour > 12) ? endHour - 12 : endHour;
                        end_am = getString(R.string.pm);
                        end_time_am.setTag(1);
                    } else {
                        endDisplayHour = endHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    end_time_am.setTag(0);
                    endDisplayHour = 12;
                }
            }

            // The raw 24-hour values, not the display hours, go into the tag. For example, 11:00
            // gives 39600 seconds.
            long startSec_s = ((startHour * 60) * 60) + (startMin * 60);
            long startSec = startSec_s;
            long endSec_s = ((endHour * 60) * 60) + (endMin * 60);
            long endSec = endSec_s;

            start_time.setText(String.format("%d:%02d", startDisplayHour, startMin));
            start_time.setTag(startSec);
            start_time_am.setText(start_am);

            end_time.setText(String.format("%d:%02d", endDisplayHour, endMin));
            end_time.setTag(endSec);
            end_time_am.setText(end_am);

            // New schedules start as everyday, with the end day set to today. DAY_OF_WEEK runs
            // 1..7, so subtracting one gives the end_day position.
            start_day.setSelection(0);
            end_day.setSelection(today - 1);
        }

        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;

                // With no stored time, the picker opens at the current time in the device's time
                // zone. Otherwise it opens at the time already chosen.
                if (start_time.getTag() == null) {
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    long timeInSec = Utils.getTimeInSec();
                    calendar.setTimeInMillis(timeInSec * 1000);

                    hour = calendar.get(calendar.HOUR_OF_DAY);
                    minute = calendar.get(calendar.MINUTE);
                } else {
                    long time = (long) start_time.getTag();
                    hour = (int) (time / 3600);
                    time %= 3600;
                    minute = (int) (time / 60);
                }

                mTimeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // A cancelled picker must not overwrite the fields. The cancel listener
                        // sets this flag, and it is cleared again just before each show.
                        if (mTimeSetCanceled) {
                            return;
                        }
                        if (i1 == 60) {
                            i1 = 0;
                        }

                        // Stores 24-hour seconds. For example, 13:05 gives 47100, shown as 1:05
                        // PM.
                        long time = (long) (i * 3600) + (i1 * 60);
                        String am = getString(R.string.am);

                        if (i == 0) {
                            i = 12;
                            am = getString(R.string.am);
                            start_time_am.setTag(0);
                        } else if (i >= 12) {
                            if (i > 12) {
                                i -= 12;
                            }
                            am = getString(R.string.pm);
                            start_time_am.setTag(1);
                        }

                        start_time.setText(String.format("%d:%02d", i, i1));
                        start_time.setTag(time);
                        start_time_am.setText(am);

                    }
                }, hour, minute, false);
                mTimeDialog.setTitle(getString(R.string.select_start_time));
                mTimeDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mTimeSetCanceled = true;
                    }
                });

                // Reset on every open, so a cancel from an earlier picker does not block this one.
                mTimeSetCanceled = false;
                if (!getActivity().isFinishing())
                    mTimeDialog.show();
            }
        });

        end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;

                if (end_time.getTag() == null) {
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    long timeInSec = Utils.getTimeInSec();
                    calendar.setTimeInMillis(timeInSec * 1000);

                    hour = calendar.get(calendar.HOUR_OF_DAY);
                    minute = calendar.get(calendar.MINUTE);
                    // The end picker defaults one minute after now, so its first suggestion lies
                    // after a start set to the current minute.
                    minute += 1;
                } else {
                    long time = (long) end_time.getTag();
                    hour = (int) (time / 3600);
                    time %= 3600;
                    minute = (int) (time / 60);
                }

                mTimeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        if (mTimeSetCanceled) {
                            return;
                        }
                        if (i1 == 60) {
                            i1 = 0;
                        }

                        long time = (long) (i * 3600) + (i1 * 60);
                        // A missing start time counts as midnight (0) for the checks below.
                        long startTime = (start_time.getTag() == null) ? 0 : (long) start_time.getTag();

                        // Everyday schedules must start and end on the same day. So an end of 0:00
                        // and an end not later than the start are both rejected before the end
                        // time is stored.
                        if (start_day.getSelectedItemPosition() == 0) {
                            if ((i == 0) && (i1 == 0)) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error_invalid_timeset_title))
                                        .setMessage(getString(R.string.error_everyday_end_time_error)).setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (mTimeErrorDialog != null) {
                                                    // OK reopens the end-time picker so the user can
                                                    // choose again, then closes this error. The null
                                                    // check keeps a second tap from reopening the picker
                                                    // twice.
                                                    end_time.performClick();
                                                    mTimeErrorDialog.dismiss();
                                                    mTimeErrorDialog = null;
                                                }
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);

                                mTimeErrorDialog = bld.create();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!getActivity().isFinishing())
                                            mTimeErrorDialog.show();
                                    }
                                });

                                // Returning here leaves the previous end time and its tag
                                // unchanged.
                                return;
                            }

                            if (startTime >= time) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                                TextView title = (TextView) errorDialog.findViewById(R.id.title);
                                TextView message = (TextView) errorDialog.findViewById(R.id.message);
                                Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                                Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                                title.setBackgroundColor(Color.parseColor("#db0000"));
                                btnPositive.setBackgroundResource(R.drawable.round_side_red_button);

                                title.setText(getString(R.string.error_invalid_timeset_title));
                                message.setText(getString(R.string.error_end_time_must_be_later_than_start));

                                bld.setView(errorDialog);
                                mTimeErrorDialog = bld.create();

                                if (btnNagetive.getVisibility() == View.VISIBLE) {
                                    btnNagetive.setVisibility(View.GONE);
                                }
                                if (btnPositive.getVisibility() != View.VISIBLE) {
                                    btnPositive.setVisibility(View.VISIBLE);
                                }
                                btnPositive.setText(getString(R.string.ok));
                                btnPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mTimeErrorDialog != null) {
                                            end_time.performClick();
                                            mTimeErrorDialog.dismiss();
                                            mTimeErrorDialog = null;
                                        }
                                    }
                                });

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!getActivity().isFinishing())
                                            mTimeErrorDialog.show();
                                    }
                                });
                                return;
                            }
                        } else {
                            // start_day position p and end_day position p-1 mean the same weekday.
                            // An identical time on the same weekday would start and end at once.
                            if ((startTime == time) && (start_day.getSelectedItemPosition() == end_day.getSelectedItemPosition() + 1)) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                                TextView title = (TextView) errorDialog.findViewById(R.id.title);
                                TextView message = (TextView) errorDialog.findViewById(R.id.message);
                                Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                                Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                                title.setBackgroundColor(Color.parseColor("#db0000"));
                                btnPositive.setBackgroundResource(R.drawable.round_side_red_button);

                                title.setText(getString(R.string.error_invalid_timeset_title));
                                message.setText(getString(R.string.error_start_end_time_same_message));

                                bld.setView(errorDialog);
                                mTimeErrorDialog = bld.create();

                                if (btnNagetive.getVisibility() == View.VISIBLE) {
                                    btnNagetive.setVisibility(View.GONE);
                                }
                                if (btnPositive.getVisibility() != View.VISIBLE) {
                                    btnPositive.setVisibility(View.VISIBLE);
                                }
                                btnPositive.setText(getString(R.string.ok));
                                btnPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mTimeErrorDialog != null) {
                                            end_time.performClick();
                                            mTimeErrorDialog.dismiss();
                                            mTimeErrorDialog = null;
                                        }
                                    }
                                });

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!getActivity().isFinishing())
                                            mTimeErrorDialog.show();
                                    }
                                });
                                return;
                            }
                        }

                        String am = getString(R.string.am);

                        if (i == 0) {
                            i = 12;
                            am = getString(R.string.am);
                            end_time_am.setTag(0);
                        } else if (i >= 12) {
                            if (i > 12) {
                                i -= 12;
                            }
                            am = getString(R.string.pm);
                            end_time_am.setTag(1);
                        }

                        end_time.setText(String.format("%d:%02d", i, i1));
                        end_time.setTag(time);
                        end_time_am.setText(am);
                    }
                }, hour, minute, false);
                mTimeDialog.setTitle(getString(R.string.select_end_time));
                mTimeDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mTimeSetCanceled = true;
                    }
                });

                mTimeSetCanceled = false;
                if (!getActivity().isFinishing())
                    mTimeDialog.show();
            }
        });

        // Keeps the end action the opposite of the start action: 0 maps to 1 and 1 maps to 0.
        // Other positions leave the end action unchanged.
        start_action.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    end_action.setSelection(1);
                } else if (i == 1) {
                    end_action.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Closing the editor returns to the schedule list for the same switch.
                if (mScheduleDialog != null) {
                    mScheduleDialog.dismiss();
                    mScheduleDialog = null;
                    showScheduleListDialog(deviceData, currentIndex);
                }
                mDialogVisible = false;
			}
		});

        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DbMgr is fetched lazily on the first save.
                if (mDbMgr == null)
                    mDbMgr = DbMgr.getInstance(getActivity());

                // Checks run in order (times, then name, then duplicate name, then time rules),
                // and the first failure stops the save. The dialog stays open so the user can
                // correct the entry.
                if ((start_time.getTag() == null) || (end_time.getTag() == null)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_no_time_set),
                                    false, false, true);
                        }
                    });

                    return;
                }

                if(TextUtils.isEmpty(name_edittext.getText().toString())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_no_name_text),
                                    false, false, true);
                        }
                    });

                    return;
                }

                // Duplicate names are rejected only when adding. An edited schedule may keep its
                // own name.
                if (mDbMgr.isScheduleExist(mUserData.getId(), deviceData.getId(), name_edittext.getText().toString(), currentIndex)
                        && (currentSchedule == null)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_schedule_name_exist),
                                    false, false, true);
                        }
                    });

                    return;
                }

                long startTime = (long) start_time.getTag();
                long endTime = (long) end_time.getTag();
                int day1 = start_day.getSelectedItemPosition();
                // Everyday stores 0 for both days. Otherwise the end position is shifted back to a
                // 1..7 day value.
                int day2 = (day1 == 0) ? 0 : end_day.getSelectedItemPosition() + 1;
                int repeatValue = repeat.isChecked() ? 1 : 0;
                int firstAction = start_action.getSelectedItemPosition();
                int secondAction = end_action.getSelectedItemPosition();
                String scheduleName = name_edittext.getText().toString();
                long createdTime = Utils.getTimeInSec() * 1000;
                int switchIndex = currentIndex;

                // An everyday schedule needs an end strictly after its start. A specific-day
                // schedule may end before its start on a later day, but not at the same time on
                // the same day.
                if ((day1 == 0) && ((endTime < startTime) || (endTime == startTime))) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_start_time_must_be_earlier_than_end),
                                    false, false, true);
                        }
                    });

                    return;
                } else if ((day1 == day2) && (startTime == endTime)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_start_end_time_same_message),
                                    false, false, true);
                        }
                    });

                    return;
                }

                if (currentSchedule == null) {
                    final ArrayList<ScheduleData> newSchedule = new ArrayList<ScheduleData>();
                    final ScheduleData schedule = new ScheduleData();

                    schedule.setDeviceId(deviceData.getId());
                    schedule.setName(scheduleName);
                    schedule.setActivated(true);
                    schedule.setCreatedTime(createdTime);
                    schedule.setSwitchIndex(switchIndex);

                    // The same day-wrap rule as when loading. A time outside one day moves the day
                    // back or forward, and the week wraps between day 1 and day 7.
                    if (startTime < 0) {
                        startTime = (24 * 60 * 60) - startTime;
                        if (day1 != 0) {
                            if (day1 == 1) {
                                day1 = 7;
                            } else {
                                --day1;
                            }
                        }
                    } else if (startTime >= (24 * 60 * 60)) {
                        startTime = startTime - (24 * 60 * 60);
                        if (day1 != 0) {
                            if (day1 == 7) {
                                day1 = 1;
                            } else {
                                ++day1;
                            }
                        }
                    }

                    if (endTime < 0) {
                        endTime = (24 * 60 * 60) - endTime;
                        if (day2 != 0) {
                            if (day2 == 1) {
                                day2 = 7;
                            } else {
                                --day2;
                            }
                        }
                    } else if (endTime >= (24 * 60 * 60)) {
                        endTime = endTime - (24 * 60 * 60);
                        if (day2 != 0) {
                            if (day2 == 7) {
                                day2 = 1;
                            } else {
                                ++day2;
                            }
                        }
                    }

                    ScheduleTimeData startTimeData = new ScheduleTimeData();
                    startTimeData.setTime(startTime);
                    startTimeData.setDay(day1);
                    startTimeData.setCommand(firstAction);
                    startTimeData.setRepeat(repeatValue);

                    ScheduleTimeData endTimeData = new ScheduleTimeData();
                    endTimeData.setTime(endTime);
                    endTimeData.setDay(day2);
                    endTimeData.setCommand(secondAction);
                    endTimeData.setRepeat(repeatValue);

                    schedule.setStartTimeData(startTimeData);
                    schedule.setEndTimeData(endTimeData);

                    // Derived values are computed only after both time entries are attached.
                    schedule.calculateTimeBetweenStartAndEnd();

                    newSchedule.add(schedule);

                    // Checks the new schedule against every existing one in both directions, and
                    // stops at the first conflict. Existing entries without start data are
                    // compared through their end entry only.
                    int i = 0;
                    boolean conflict = false;
                    while (i < scheduleList.size()) {
                        ScheduleData existingData = scheduleList.get(i);

                        int j = 0;
                        while (j < newSchedule.size()) {
                            ScheduleData newData = newSchedule.get(j);
                            if (existingData.getStartTimeData() != null) {
                                if (existingData.isScheduleConflict(schedule)) {
                                    conflict = true;
                                    break;
                                }

                                if (newData.isScheduleConflict(existingData)) {
                                    conflict = true;
                                    break;
                                }
                            } else {
                                if (newData.isScheduleConflict(existingData.getEndTimeData())) {
                                    conflict = true;
                                    break;
                                }
                            }

                            ++j;
                        }

                        if (conflict) {
                            break;
                        }

                        ++i;
                    }

                    if (conflict) {
                        // Show error dialog
                        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                        TextView title = (TextView) errorDialog.findViewById(R.id.title);
                        TextView message = (TextView) errorDialog.findViewById(R.id.message);
                        Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                        Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                        title.setText(getString(R.string.error_schedule_conflict_title));
                        message.setText(getString(R.string.error_schedule_conflict_message));

                        bld.setView(errorDialog);
                        final AlertDialog dialog = bld.create();

                        if (btnNagetive.getVisibility() == View.VISIBLE) {
                            btnNagetive.setVisibility(View.GONE);
                        }
                        if (btnPositive.getVisibility() != View.VISIBLE) {
                            btnPositive.setVisibility(View.VISIBLE);
                        }
                        btnPositive.setText(getString(R.string.ok));
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getActivity().isFinishing())
                                    dialog.show();
                            }
                        });

                    } else {
                        if (SmartSwitchApplication.LOG)
                            Utils.printLog(4096, "SmartSwitch", "schedule activated: " + schedule.isActivated());

                        // setActivated(true) above makes this always run for a new schedule. The
                        // expire time is computed in the device's time zone.
                        if (schedule.isActivated()) {
                            schedule.calculateExpireTime(deviceData.getTimeZoneID());
                        }

                        // The schedule is stored locally before it is sent, and the dialog closes
                        // before the list is requested again.
                        mDbMgr.addSchedule(mUserData.getId(), deviceData.getId(), schedule);

                        if (mScheduleDialog != null) {
                            mScheduleDialog.dismiss();
                            mScheduleDialog = null;
                        }

                        mDialogVisible = false;

                        // The send code depends only on repeat: 2 for repeating, 1 for one-time.
                        if (repeatValue != 0) {
                            sendScheduleData(deviceData, 2, schedule);
                        } else {
                            sendScheduleData(deviceData, 1, schedule);
                        }

                        requestScheduleList(deviceData, switchIndex);
                    }
                } else {
                    // The copy keeps the old values, because currentSchedule is changed in place
                    // below. The copy is what identifies the entries to remove from the device.
                    ScheduleData cloned = currentSchedule.cloneData();
                    final ArrayList<ScheduleData> newSchedule = new ArrayList<ScheduleData>();

                    if (startTime < 0) {
                        startTime = (24 * 60 * 60) - startTime;
                        if (day1 != 0) {
                            if (day1 == 1) {
                                day1 = 7;
                            } else {
                                --day1;
                            }
                        }
                    } else if (startTime >= (24 * 60 * 60)) {
                        startTime = startTime - (24 * 60 * 60);
                        if (day1 != 0) {
                            if (day1 == 7) {
                                day1 = 1;
                            } else {
                                ++day1;
                            }
                        }
                    }

                    if (endTime < 0) {
                        endTime = (24 * 60 * 60) - endTime;
                        if (day2 != 0) {
                            if (day2 == 1) {
                                day2 = 7;
                            } else {
                                --day2;
                            }
                        }
                    } else if (endTime >= (24 * 60 * 60)) {
                        endTime = endTime - (24 * 60 * 60);
                        if (day2 != 0) {
                            if (day2 == 7) {
                                day2 = 1;
                            } else {
                                ++day2;
                            }
                        }
                    }

                    currentSchedule.setName(scheduleName);
                    currentSchedule.setActivated(true);
                    currentSchedule.setCreatedTime(createdTime);
                    currentSchedule.getStartTimeData().setTime(startTime);
                    currentSchedule.getStartTimeData().setDay(day1);
                    currentSchedule.getStartTimeData().setCommand(firstAction);
                    currentSchedule.getStartTimeData().setRepeat(repeatValue);
                    currentSchedule.getEndTimeData().setTime(endTime);
                    currentSchedule.getEndTimeData().setDay(day2);
                    currentSchedule.getEndTimeData().setCommand(secondAction);
                    currentSchedule.getEndTimeData().setRepeat(repeatValue);

                    newSchedule.add(currentSchedule);

                    int i = 0;
                    boolean conflict = false;
                    while (i < scheduleList.size()) {
                        ScheduleData existingData = scheduleList.get(i);

                        int j = 0;
                        while (j < newSchedule.size()) {
                            ScheduleData newData = newSchedule.get(j);
                            // The schedule being edited is skipped so it does not conflict with
                            // its own earlier version.
                            if (existingData.getId() == currentSchedule.getId()) {
                                ++j;
                                continue;
                            }

                            if (existingData.getStartTimeData() != null) {
                                if (existingData.isScheduleConflict(currentSchedule)) {
                                    conflict = true;
                                    break;
                                }

                                if (newData.isScheduleConflict(existingData)) {
                                    conflict = true;
                                    break;
                                }
                            } else {
                                if (newData.isScheduleConflict(existingData.getEndTimeData())) {
                                    conflict = true;
                                    break;
                                }
                            }

                            ++j;
                        }

                        if (conflict) {
                            break;
                        }

                        ++i;
                    }

                    // On a conflict, currentSchedule keeps the new values already written above,
                    // but nothing is stored or sent.
                    if (conflict) {
                        // Show error dialog
                        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                        TextView title = (TextView) errorDialog.findViewById(R.id.title);
                        TextView message = (TextView) errorDialog.findViewById(R.id.message);
                        Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                        Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                        title.setText(getString(R.string.error_schedule_conflict_title));
                        message.setText(getString(R.string.error_schedule_conflict_message));

                        bld.setView(errorDialog);
                        final AlertDialog dialog = bld.create();

                        if (btnNagetive.getVisibility() == View.VISIBLE) {
                            btnNagetive.setVisibility(View.GONE);
                        }
                        if (btnPositive.getVisibility() != View.VISIBLE) {
                            btnPositive.setVisibility(View.VISIBLE);
                        }
                        btnPositive.setText(getString(R.string.ok));
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getActivity().isFinishing())
                                    dialog.show();
                            }
                        });
                    } else {
                        if (!currentSchedule.isActivated()) {
                            currentSchedule.setActivated(true);
                        }
                        // Always reactivated and re-timed, because an edit restarts the schedule.
                        currentSchedule.calculateExpireTime(deviceData.getTimeZoneID());

                        if (mScheduleDialog != null) {
                            mScheduleDialog.dismiss();
                            mScheduleDialog = null;
                        }

                        mDialogVisible = false;

                        // The old copy is marked inactive before it is handed to the removal and
                        // the filter.
                        if (cloned.isActivated()) {
                            cloned.setActivated(false);
                        }

                        mDbMgr.updateSchedule(mUserData.getId(), currentSchedule);

                        ArrayList<ScheduleTimeData> scheduleTimeList = deviceData.getScheduleTimeList();
                        ScheduleTimeData startTimeData = cloned.getStartTimeData();
                        ScheduleTimeData endTimeData = cloned.getEndTimeData();
                        int startUniqueNumber = 0;
                        int endUniqueNumber = 0;

                        if (scheduleTimeList != null) {
                            // Walks backwards so that removing an item does not shift entries not
                            // yet visited. The device's unique numbers for the old start and end
                            // entries are taken from the matches. They stay 0 when there is no
                            // match.
                            for (int listCount = scheduleTimeList.size() - 1; listCount >=0; --listCount) {
                                ScheduleTimeData listData = scheduleTimeList.get(listCount);
                                if ((listData.getTime() == startTimeData.getTime()) &&
                                        (listData.getDay() == startTimeData.getDay()) &&
                                        (listData.getSwitchIndex() == startTimeData.getSwitchIndex())) {
                                    scheduleTimeList.remove(listCount);
                                    startUniqueNumber = listData.getUniqueNumber();
                                } else if ((listData.getTime() == endTimeData.getTime()) &&
                                        (listData.getDay() == endTimeData.getDay()) &&
                                        (listData.getSwitchIndex() == endTimeData.getSwitchIndex())) {
                                    scheduleTimeList.remove(listCount);
                                    endUniqueNumber = listData.getUniqueNumber();
                                }
                            }
                        }

                        cloned.getStartTimeData().setUniqueNumber(startUniqueNumber);
                        cloned.getEndTimeData().setUniqueNumber(endUniqueNumber);

                        if (cloned.getStartTimeData().isRepeat() == 0) {
                            // The removal code follows the old schedule's repeat flag: 17 for
                            // one-time, 18 for repeating. A fresh copy is sent so the filter keeps
                            // its own instance.
                            sendRemoveScheduleData(deviceData, 17, cloned.cloneData());
                        } else {
                            sendRemoveScheduleData(deviceData, 18, cloned.cloneData());
                        }

                        deviceData.addScheduleToFilter(cloned);

                        // The new entries are sent without the old unique numbers.
                        currentSchedule.getStartTimeData().setUniqueNumber(0);
                        currentSchedule.getEndTimeData().setUniqueNumber(0);

                        if (repeatValue != 0) {
                            sendScheduleData(deviceData, 2, currentSchedule);
                        } else {
                            sendScheduleData(deviceData, 1, currentSchedule);
                        }

                        // Set before the list request, so the reply can tell this schedule apart
                        // from the others.
                        mSkipUpdateScheduleId = currentSchedule.getId();
                        requestScheduleList(deviceData, switchIndex);
                    }
                }
            }
        });

        mScheduleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mDialogVisible guards against a second show of the same dialog. It is cleared
                // wherever the dialog is dismissed in code.
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    mScheduleDialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

}
