/*
 * Shows a list of sendings, where each entry is one string with its fields separated by "##D##".
 * `getView` splits the entry for its position and builds a row from it: it shows the message text,
 * and for e-mail entries it also shows the recipient line and whether the sending is active or
 * already sent. `myformat` is a separate static helper that shortens an integer given as text into
 * a compact "k" or "M" form.
 */
package de.talvorio.mobilelegacy;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ListArrayAdapterSendings extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    private LinearLayout animateLayout;

    private Handler tickHandler = new Handler();
    public ListArrayAdapterSendings(Context context, String[] values) {
        super(context, R.layout.listview_sendings, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every call, and `convertView` is not reused.
        View rowView = inflater.inflate( R.layout.listview_sendings, parent, false);

        // Zero before the parent has been laid out, and then no minimum width is set.
        int NeededWidth = parent.getWidth();

        LinearLayout LinLayMain = rowView.findViewById( R.id.linLayMain );
        TextView tVMessage = rowView.findViewById( R.id.tVMessage );
        TextView tVDate = rowView.findViewById( R.id.tVDate );
        ImageView iVMsgLogo = rowView.findViewById( R.id.iVMsgLogo );
        ImageView iVSendState = rowView.findViewById( R.id.iVSendState );

        // Each entry needs at least six fields: field 1 is the type, 2 and 3 make up the recipient
        // line, 4 is "1" when active, and 5 is the message text; fewer fields throw an index
        // error.
        String[] values = this.values[position].split("##D##");

        if (values[1].equals("email")){
            // Sent e-mails get the clock icon and half-transparent text, while active ones keep
            // the layout's defaults.
            if (values[4].equals("1")){
                tVDate.setText("E-Mail an: " + values[2] + " / " + values[3] + " (aktiv)");
            } else {
                tVDate.setText("E-Mail an: " + values[2] + " / " + values[3] + " (gesendet)");
                iVSendState.setImageResource(R.drawable.clock_send);
                tVMessage.setAlpha(0.5f);
            }

            iVMsgLogo.setImageResource(R.drawable.email);

        }

        tVMessage.setText(values[5]);

        if (NeededWidth > 0) {
            LinLayMain.setMinimumWidth(NeededWidth);
        }

        return rowView;
    }
    /**
     * Parses the text as an int, so non-numeric text throws a `NumberFormatException`, and zero
     * returns "0". For example, 1234 gives "1k", 500000 gives "0.50M" and -5000 gives "-5.0k".
     */
    static String myformat(String inninteger) {
        String newformat = "0";
        DecimalFormat format0 = new DecimalFormat("#0");
        DecimalFormat format1 = new DecimalFormat("#0.0");
        DecimalFormat format2 = new DecimalFormat("#0.00");

        double number = Integer.parseInt(inninteger);

        // Checks run from the largest magnitude down, so the first matching range decides the unit
        // and the number of decimals.
        if (number > 100000000) {
            newformat = format0.format(number / 1000000) + "M";
        } else if (number > 10000000) {
            newformat = format1.format(number / 1000000) + "M";
        } else if (number > 100000) {
            newformat = format2.format(number / 1000000) + "M";
        } else if (number > 999) {
            newformat = format0.format(number / 1000) + "k";
        } else if (number > 0) {
            newformat = String.valueOf(format0.format(number));
        } else if (number < -100000000) {
            newformat = format0.format(number / 1000000) + "M";
        } else if (number < -10000000) {
            newformat = format1.format(number / 1000000) + "M";
        } else if (number < -100000) {
            newformat = format2.format(number / 1000000) + "M";
        } else if (number < -9999) {
            newformat = format1.format(number / 1000) + "k";
        } else if (number < -999) {
            newformat = format1.format(number / 1000) + "k";
        } else if (number < 0) {
            newformat = String.valueOf(format0.format(number));
        }

        return newformat;
    }
}
