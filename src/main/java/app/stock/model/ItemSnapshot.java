/*
 * Plain mutable value for one item: its description, quantity, unit price and currency.
 */
package app.stock.model;

public class ItemSnapshot {

	public String description;
	public double quantity;
	public double unitPrice;
	public String currency;

	public ItemSnapshot(ItemSnapshot other) {
		this.description = other.description;
		this.unitPrice = other.unitPrice;
		this.quantity = other.quantity;
		this.currency = other.currency;
	}

	/**
	 * unitPrice starts at -1 here, not 0.
	 */
	public ItemSnapshot() {
		unitPrice = -1d;
	}

}
