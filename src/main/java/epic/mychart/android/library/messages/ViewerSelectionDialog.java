/*
 * Multi-select dialog for choosing which viewers can see a message, built from the viewer lists
 * and confidentiality setting passed to newInstance. onCreateDialog rebuilds a boolean array
 * parallel to the displayable viewers, marking those found in the selected list. When
 * confidentiality is NO the names are only listed; otherwise each row toggles its flag, except the
 * first row, which is locked. Pressing OK sends the flagged viewers to the hosting activity, which
 * must implement OnViewersSelectedListener.
 */
package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

import java.util.ArrayList;

public class ViewerSelectionDialog extends DialogFragment {
  public OnViewersSelectedListener listener;
  private CharSequence[] viewerNames;
  private boolean[] selected;
  public ArrayList<MessageViewer> displayableViewers;
  public GetMessageViewersResponse.ConfidentialitySetting confidentiality;
  /**
   * All inputs go into the arguments bundle rather than fields, so they survive recreation;
   * confidentiality is stored as its int type and converted back in onCreateDialog.
   */
  public static ViewerSelectionDialog newInstance(ArrayList<MessageViewer> viewers, ArrayList<MessageViewer> selectedViewers, GetMessageViewersResponse.ConfidentialitySetting confidentiality) {
    ViewerSelectionDialog dialog = new ViewerSelectionDialog();

    Bundle args = new Bundle();
    args.putParcelableArrayList("displayableViewers", viewers);
    args.putParcelableArrayList("selectedViewers", selectedViewers);
    args.putInt("confidentialitySetting", confidentiality.getType());
    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onAttach(Context context) {
    // Fails at attach time if the host cannot receive the result, instead of failing later when OK
    // is pressed.
    if(!(context instanceof OnViewersSelectedListener))
      throw new ClassCastException(context.toString() + " must implement " + OnViewersSelectedListener.class.getName());
    listener = (OnViewersSelectedListener) context;
    super.onAttach(context);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    displayableViewers = getArguments().getParcelableArrayList("displayableViewers");
    confidentiality = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(getArguments().getInt("confidentialitySetting"));
    //populate selected
    selected = computeSelection(getArguments().<MessageViewer>getParcelableArrayList("selectedViewers"), displayableViewers);
    viewerNames = MessageUtils.toCharSequences(displayableViewers);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // With confidentiality NO the items have no click listener, so OK returns the incoming
    // selection unchanged.
    if(confidentiality == GetMessageViewersResponse.ConfidentialitySetting.NO) {
      builder.setTitle(getString(R.string.wp_messages_viewers_title_non_selectable));
      builder.setItems(viewerNames, null);
    }
    else {
      builder.setTitle(getString(R.string.wp_message_viewers_alert_title));
      ListView customLayout = new ListView(getActivity());
      final ArrayAdapter adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_multiple_choice, viewerNames) {
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
          CheckedTextView checkedTextView;
          if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
            checkedTextView = convertView.findViewById(android.R.id.text1);
          }
          else{
            checkedTextView = (CheckedTextView) convertView;
          }
          // Row 0 is always shown disabled, so its initial checked state can't be changed here.
          if (position == 0) {
            checkedTextView.setEnabled(false);
          } else {
            checkedTextView.setEnabled(true);
          }
          checkedTextView.setText(viewerNames[position]);
          // The checkmark comes from the selected array rather than the ListView's own choice
          // state, so recycled rows always show the correct value.
          checkedTextView.setChecked(selected[position]);
          return checkedTextView;
        }
      };
      customLayout.setAdapter(adapter);
      customLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The entry at position 0 is disabled and can't be toggled.
          if (position != 0) {
            view.setSelected(!selected[position]);
            selected[position] = !selected[position];
            // Rebinding the rows makes getView redraw the checkmark from the updated array.
            adapter.notifyDataSetChanged();
          }
        }
      });
      builder.setView(customLayout);
    }
    builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        ((OnViewersSelectedListener) getActivity()).onViewersSelected(getSelectedViewers());
        dismiss();
      }
    });
    return builder.create();
  }

  private boolean[] computeSelection(ArrayList<MessageViewer> selectedViewers, ArrayList<MessageViewer> displayableViewers) {
    // The result has the same length and order as displayableViewers, so index i flags viewer i.
    boolean[] toReturn = new boolean[displayableViewers.size()];
    for(int i = 0; i < displayableViewers.size(); i++) {
      toReturn[i] = selectedViewers.contains(displayableViewers.get(i));
    }
    return toReturn;
  }

  /**
   * Collects viewers whose flag is set, keeping display order; when none are set, the list is
   * empty.
   */
  private ArrayList<MessageViewer> getSelectedViewers() {
    ArrayList<MessageViewer> toReturn = new ArrayList<>();
    for(int i = 0; i < displayableViewers.size(); i++) {
      if(selected[i]) {
        toReturn.add(displayableViewers.get(i));
      }
    }
    return toReturn;
  }

  public interface OnViewersSelectedListener {
    void onViewersSelected(ArrayList<MessageViewer> viewers);
  }
}
