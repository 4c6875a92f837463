/*
 * Inflates the stock row layout into itself and caches its views. The caller binds a reading with
 * bindReading and, separately, a delivery with setNextDelivery. Selection lives in the view's own
 * selected state: setIsSelected stores it and refreshSelection draws the tick, so both are needed
 * for the box to change. bindReading redraws the tick from whatever state the row already has.
 */
package app.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;
import app.core.StringUtils;
import app.event.EventEntry;

import com.cynovia.sitibv.retailsitemanager.R;

/**
 * One tank row of the stock tab: the tank's latest reading, its next delivery and a tick box that
 * selects the tank for "enter stock".
 */
public class StockReadingRow extends LinearLayout {

    private final ImageView selectButton;
    private final TextView tankName;
    private final TextView productName;
    private final TextView productId;
    private final TextView lastReading;
    private final TextView readingTime;
    private final TextView nextDelivery;

    public StockReadingRow(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.stock_reading_row, this);
        selectButton = (ImageView) findViewById(R.id.reading_select_check);
        tankName = (TextView) findViewById(R.id.tankNameTextView);
        productName = (TextView) findViewById(R.id.productNameTextView);
        productId = (TextView) findViewById(R.id.productIdTextView);
        lastReading = (TextView) findViewById(R.id.stockReadingValue);
        readingTime = (TextView) findViewById(R.id.stockReadingTime);
        nextDelivery = (TextView) findViewById(R.id.stockNextDelivery);
    }

    public ImageView getmSelectButton() {
        return selectButton;
    }

    public void setIsSelected(boolean selected) {
        // Only stores the state; the tick image changes on the next refreshSelection or
        // bindReading.
        setSelected(selected);
    }

    /** Shows the tick box's state for isSelected. */
    public void refreshSelection() {
        selectButton.setBackgroundResource(isSelected() ? R.drawable.guidedsetup_tick : R.drawable.guidedsetup_untick);
    }

    public void setVisibalitySelectedBotton(boolean visible) {
        // INVISIBLE rather than GONE, so the box keeps its space and the row's layout does not
        // shift.
        selectButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Shows the tank's latest STOCK reading: litres and time (UTC, as the deliveries are shown). */
    public void bindReading(EventEntry reading) {
        Context context = getContext();
        // The translated tank label and the tank name are joined with one space.
        tankName.setText(LocalizationUtils.getOthersString(context, "vmife_tank") + " " + reading.getTankName());
        productName.setText(reading.getProductName());
        productId.setText(reading.getProductId());
        lastReading.setText(reading.getLastReading() + " " + LocalizationUtils.getOthersString(context, "vmife_liter"));
        // Formatted in GMT with the same helper family as the delivery date, so both times on the
        // row use one zone.
        readingTime.setText(StringUtils.formatDateTime(context, reading.getLastReadingTime(), "gmt", false));
        refreshSelection();
    }

    public void setNextDelivery(EventEntry delivery) {
        Context context = getContext();
        // Label, date, litres and unit in one line; nothing else clears this text, so a reused row
        // shows its previous delivery until this is called again.
        nextDelivery.setText(LocalizationUtils.getOthersString(context, "vmife_next_del") + ": "
                + StringUtils.formatDate(context, delivery.getDeliveryTime(), "gmt", false) + ", "
                + delivery.getLitres() + " " + LocalizationUtils.getOthersString(context, "vmife_liter"));
    }
}
