/*
 * Feeds a list of strings into checkable rows inflated from a sub-settings layout. The row at
 * selectedIndex is marked selected and shows its check view. Every bound row gets a click listener
 * that carries its position back through this adapter.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatro.receiver.R;

public final class SettingsListAdapter extends ListAdapterBase {
   public final PlayerControls host;
   public final String[] items;
   public final float[] values;
   /**
    * Defaults to 0, so the first row shows as checked until this is changed.
    */
   public int selectedIndex;

   public SettingsListAdapter(PlayerControls host, String[] items, float[] values) {
      this.host = host;
      this.items = items;
      this.values = values;
   }

   @Override
   public final int getItemCount() {
      return this.items.length;
   }

   @Override
   public final void onBindViewHolder(ItemHolder holder, int position) {
      CheckableViewHolder viewHolder = (CheckableViewHolder) holder;
      // The text is set only for positions inside items, which covers every position below
      // getItemCount.
      if (position < this.items.length) {
         viewHolder.text.setText(this.items[position]);
      }

      if (position == this.selectedIndex) {
         viewHolder.itemView.setSelected(true);
         viewHolder.checkView.setVisibility(View.VISIBLE);
      } else {
         // Rows are recycled, so the unselected state must be reset explicitly; otherwise a reused
         // row would keep an old check.
         viewHolder.itemView.setSelected(false);
         viewHolder.checkView.setVisibility(4);
      }

      // A new listener is made on each bind so that it carries this row's current position.
      viewHolder.itemView.setOnClickListener(new SettingsItemClickListener(this, position));
   }

   @Override
   public final ItemHolder onCreateViewHolder(ViewGroup parent) {
      Context context = this.host.getContext();
      int layout = R.layout.exo_styled_sub_settings_list_item;
      // Inflated without attaching to the parent, so the list can attach the view itself.
      View view = LayoutInflater.from(context).inflate(layout, parent, false);
      return new CheckableViewHolder(view);
   }
}
