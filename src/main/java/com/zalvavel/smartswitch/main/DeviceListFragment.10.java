package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.SensorActionAdapter;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.SensorActionData;
import com.zalvavel.smartswitch.utils.DbMgr;
import java.util.ArrayList;

public class DeviceListFragment extends Fragment {

  private DbMgr mDbMgr;
  private Dialog mMotionSensorActionListDialog;

  /**
   * Shows the motion sensor's action list in a non-cancelable dialog; picking a row or Add opens
   * the single-action dialog, with a null action meaning a new one.
   */
  private void showSensorActionListDialog(final DeviceData deviceData,
      final ArrayList<DeviceData> deviceList, final ArrayList<SensorActionData> actionList) {

    // Only one list dialog at a time; a second call while it is visible does nothing.
    if (mMotionSensorActionListDialog != null && mMotionSensorActionListDialog.isShowing()) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View view = getActivity().getLayoutInflater().inflate(R.layout.device_list_dialog_layout, null);
    TextView titleText = (TextView) view.findViewById(R.id.title);
    TextView emptyText = (TextView) view.findViewById(R.id.empty_view);

    Button addBtn = (Button) view.findViewById(R.id.add_btn);
    Button quickBtn = (Button) view.findViewById(R.id.quick_run_btn);
    Button closeBtn = (Button) view.findViewById(R.id.close_btn);
    final ListView actionListView = (ListView) view.findViewById(R.id.schedule_list);

    SensorActionAdapter customActionAdapter = new SensorActionAdapter(getActivity(),
        R.layout.device_sensor_list_item, actionList, deviceList);
    builder.setView(view);
    // Back and outside taps cannot dismiss it, so the buttons and row clicks are the only exits,
    // and each clears the field.
    builder.setCancelable(false);

    mMotionSensorActionListDialog = builder.create();

    titleText.setText(getString(R.string.sensor_action));
    emptyText.setText(getString(R.string.sensor_no_action));

    if (mDbMgr == null) {
      mDbMgr = DbMgr.getInstance(getActivity());
    }

    actionListView.setAdapter(customActionAdapter);
    actionListView.setEmptyView(emptyText);
    actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

          SensorActionData actionData = (SensorActionData) actionListView.getItemAtPosition(position);

          // The editor opens before this dialog is dismissed and the field is nulled, so the next
          // list dialog can be created.
          showSensorActionDialog(deviceData, deviceList, actionData, actionList);
          mMotionSensorActionListDialog.dismiss();
          mMotionSensorActionListDialog = null;
      }
    });

    if (addBtn != null) {
      addBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          showSensorActionDialog(deviceData, deviceList, null, actionList);
          mMotionSensorActionListDialog.dismiss();
          mMotionSensorActionListDialog = null;
        }
      });
    }

    if (quickBtn != null) {

      // INVISIBLE rather than GONE keeps the button's space in the layout.
      quickBtn.setVisibility(View.INVISIBLE);
    }

    if (closeBtn != null) {

      closeBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          mMotionSensorActionListDialog.dismiss();
          mMotionSensorActionListDialog = null;
        }
      });
    }

    // Showing is posted to the UI thread and skipped when the activity is finishing, since showing
    // a dialog on a finishing activity can throw.
    getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {

          if (!getActivity().isFinishing()) {

            // A close or row click that ran before this posted task leaves the field null, so
            // nothing is shown.
            if (mMotionSensorActionListDialog != null && !mMotionSensorActionListDialog.isShowing()) {

              mMotionSensorActionListDialog.show();
            }
          }
        }
    });
  }

}
