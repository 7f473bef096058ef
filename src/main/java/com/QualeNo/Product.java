package com.QualeNo;

import android.os.Bundle;
import android.widget.EditText;

/**
 * Adds a product: ProductEdit's form with empty values and no id, so save inserts a new row.
 */
public class Product extends ProductEdit {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("productName", "").putExtra("productCategory", "")
				.putExtra("pictureUrl", "");
		super.onCreate(savedInstanceState);
		// No price yet, so save asks for one
		((EditText) findViewById(R.id.editPrice)).setText("");
	}
}
