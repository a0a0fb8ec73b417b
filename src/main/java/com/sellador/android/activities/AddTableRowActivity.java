/*
 * Screen for adding line items to, or editing one line item of, the application's current work
 * order. onCreate reads the edit flag and item index from the intent. getTableList then loads item
 * categories from local storage, or from the API when none are stored, and hands them to initUi.
 * Choosing a category fills the item autocomplete, and clicking a suggestion sets selectedItem.
 * The save buttons build a WorkOrderItems from selectedItem and the quantity, then replace or
 * append it in workOrder.workOrderItems. That list belongs to the shared work order, so the caller
 * sees the change.
 */
package com.sellador.android.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sellador.android.R;
import com.sellador.android.adapters.ItemCategoriesListAdapter;
import com.sellador.android.adapters.ItemsAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.ItemCategoryResult;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.model.workorder.Item;
import com.sellador.android.model.workorder.ItemCategory;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderItems;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows users to manually add and edit items in a work order
 */

public class AddTableRowActivity extends AppCompactBaseActivity implements View.OnClickListener {

    private EditText quantity;
    private Spinner itemCategories;

    private WorkOrderController controller;
    private WorkOrder workOrder;
    private ProgressDialog pd;
    /**
     * Set once any row is accepted, so closeAddition can report RESULT_OK even when the user
     * leaves without pressing save.
     */
    private boolean atleastOneAdded;
    private ArrayList<ItemCategory> listItems;
    private boolean isEdit;
    private AutoCompleteTextView itemsView;
    private TextView selectedItemView;
    private Item selectedItem;
    /**
     * Lets the first spinner callback keep the item text that edit mode prefilled; later category
     * changes clear it.
     */
    private boolean isCategorySelected = false;
    private WorkOrderItems selectedWoItem;
    /**
     * Position in workOrder.workOrderItems that edit mode replaces.
     */
    private int selectedItemIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        isEdit = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        selectedItemIndex = getIntent().getIntExtra("ITEM_INDEX", -1);

        controller = new WorkOrderController(this);
        workOrder = getApp().getCurrentWorkOrder();
        quantity = findViewById(R.id.item_quantity);
        quantity.setText(R.string.default_quantity);

        setActionBarColor(workOrder);

        FloatingActionButton saveButton = findViewById(R.id.save_table_row);
        saveButton.setOnClickListener(this);

        FloatingActionButton addMoreButton = findViewById(R.id.add_save_table_row);
        // In edit mode the add-more button is hidden and gets no click listener.
        if (isEdit) {
            addMoreButton.hide();
            // Edit mode relies on ITEM_INDEX pointing at an existing row of the current work
            // order.
            selectedWoItem = workOrder.workOrderItems.get(selectedItemIndex);
        } else {
            addMoreButton.setOnClickListener(this);
        }

        getTableList();
    }

    private void getTableList() {
        // Stored categories are used first; the network is asked only when none are stored.
        listItems = new ArrayList<>(controller.getAllItemCategories());
        if (listItems.size() > 0) {
            initUi();
        } else {
            // When offline with no stored categories, initUi never runs and the spinner gets no
            // adapter.
            if (NetworkConnection.isConnectedToNetwork(this)) {
                // The dialog cannot be cancelled by the user; both callbacks dismiss it.
                pd = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
                APIUtils.getAPIService().getItemCategories(Utils.getTokenString(this)).enqueue(new Callback<ItemCategoryResult>() {
                    @Override
                    public void onResponse(Call<ItemCategoryResult> call, Response<ItemCategoryResult> response) {
                        pd.cancel();
                        if (response.isSuccessful() && response.body() != null
                                && response.body().successful) {
                            // Replaces the stored categories with the server list, so the next
                            // visit loads them locally.
                            controller.deleteAllItemCategories();
                            controller.saveItemCategories(response.body().data);
                            listItems = new ArrayList<>(response.body().data);
                            initUi();
                        } else if (response.code() == 401) {
                            // Only a 401 with an expired token shows the re-login dialog; other
                            // failures just close the progress dialog.
                            if (hasTokenExpired())
                                showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    }

                    @Override
                    public void onFailure(Call<ItemCategoryResult> call, Throwable t) {
                        pd.cancel();
                    }
                });
            }
        }
    }

    private void initUi() {
        itemsView = findViewById(R.id.wo_item_autoComplete);
        selectedItemView = findViewById(R.id.wo_selected_item);
        itemCategories = findViewById(R.id.item_categories);

        // Listeners are attached only here, after listItems is filled, because the selection
        // callback indexes into listItems.
        itemCategories.setAdapter(new ItemCategoriesListAdapter(this, listItems));
        itemCategories.setOnItemSelectedListener(categorySelector);
        itemsView.setOnItemClickListener(itemsClickListener);

        if (isEdit) {
            if (selectedWoItem != null) {
                selectedItem = controller.getItem(selectedWoItem.itemId);
                // The category is matched through the item's debit account id; if no spinner entry
                // matches, the fields keep their defaults.
                ItemCategory category = controller.getWorkOrderItemCategory(selectedWoItem.debitChartOfAccountId);
                int categoryIndex = getCategoryIndex(category);
                if (categoryIndex > -1) {
                    itemCategories.setSelection(categoryIndex);
                    itemsView.setText(selectedWoItem.description);
                    selectedItemView.setText(selectedWoItem.description);
                    // Locale.ENGLISH keeps ASCII digits, so Integer.parseInt can read the text
                    // back on save.
                    quantity.setText(String.format(Locale.ENGLISH,"%d", selectedWoItem.quantity));
                }
            }
        }
    }

    /**
     * Returns the first category whose account id matches ignoring case, or -1 when none matches.
     */
    private int getCategoryIndex(ItemCategory category) {
        for (int index = 0 ; index < listItems.size() ; index++) {
            if (listItems.get(index).debitChartOfAccountId.equalsIgnoreCase(category.debitChartOfAccountId)) {
                return index;
            }
        }
        return -1;
    }

    private AdapterView.OnItemSelectedListener categorySelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner positions line up with listItems because the spinner adapter was built from
            // that same list.
            ItemCategory selectedCategory = listItems.get(position);
            ArrayList<Item> itemsList = new ArrayList<>(selectedCategory.items);
            ItemsAdapter adapter = new ItemsAdapter(AddTableRowActivity.this, 0, 0, itemsList);
            itemsView.setAdapter(adapter);
            if (isCategorySelected) {
                itemsView.setText("");
            } else {
                isCategorySelected = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemClickListener itemsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            YLog.d("Selected Description", ((Item) parent.getAdapter().getItem(position)).description);
            // selectedItem changes only when a suggestion is clicked; typing in the field does not
            // change it.
            Item item = (Item) parent.getAdapter().getItem(position);
            selectedItemView.setText(item.description);
            selectedItem = item;
        }
    };

    @Override
    public void onBackPressed() {
        // closeAddition sets the result and finishes before the default back handling runs.
        closeAddition();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_table_row) {
            addItemsToWorkOrder();
            // RESULT_OK is set even when addItemsToWorkOrder rejected the input and showed a
            // toast.
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.add_save_table_row) {
            addItemsToWorkOrder();
            // Resets the form for the next entry and returns the spinner to the first category.
            quantity.setText(R.string.default_quantity);
            selectedItemView.setText("");
            itemsView.setText("");
            selectedItem = null;
            if (listItems.size() > 0)
                itemCategories.setSelection(0);
        }
    }

    private void addItemsToWorkOrder() {
        // A row is built only when an item was picked and a quantity entered; otherwise a toast is
        // shown and nothing changes.
        if ((selectedItem != null) && (!TextUtils.isEmpty(quantity.getText().toString()))) {
            atleastOneAdded = true;
            if (isEdit) {
                WorkOrderItems woItems = new WorkOrderItems();
                woItems.workOrderId = workOrder.workOrderId;
                // Keeps the original row id so the replacement is treated as the same row; unlike
                // a new row, it is not flagged isNew.
                woItems.workOrderItemId = selectedWoItem.workOrderItemId;
                woItems.description = selectedItem.description;
                woItems.itemId = selectedItem.itemId;
                woItems.price = selectedItem.price;
                woItems.debitChartOfAccountId = selectedItem.debitChartOfAccountId;
                woItems.quantity = Integer.parseInt(quantity.getText().toString());
                // For example, a price of 12 and a quantity of 3 give a totalPrice of 36.
                woItems.totalPrice = woItems.price * woItems.quantity;
                workOrder.workOrderItems.set(selectedItemIndex, woItems);
            } else {
                WorkOrderItems woItems = new WorkOrderItems();
                woItems.workOrderId = workOrder.workOrderId;
                woItems.description = selectedItem.description;
                woItems.itemId = selectedItem.itemId;
                woItems.price = selectedItem.price;
                woItems.debitChartOfAccountId = selectedItem.debitChartOfAccountId;
                woItems.quantity = Integer.parseInt(quantity.getText().toString());
                woItems.totalPrice = woItems.price * woItems.quantity;
                // New rows are flagged isNew and appended to the end of the list.
                woItems.isNew = true;
                workOrder.workOrderItems.add(woItems);
            }
        } else {
            shortToast(getString(R.string.no_valid_item));
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_table_row;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button ends the screen through closeAddition, so it reports the
            // same result as the back button.
            closeAddition();
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeAddition() {
        // The caller gets RESULT_OK only if at least one row was accepted; otherwise the result is
        // left unset.
        if (atleastOneAdded)
            setResult(RESULT_OK);
        finish();
    }
}
