/*
 * Keeps work orders and their reference data: work order categories, item categories and DBA
 * employee lists. A saved work order replaces any stored one with the same workOrderId. Reference
 * data is insert-only: an entry whose key is already stored is skipped, never updated. Reads
 * either return whole tables or filter by key or status.
 */
package com.sellador.android.controllers;

import android.content.Context;

import com.sellador.android.model.workorder.DBAWOEmployee;
import com.sellador.android.model.workorder.Item;
import com.sellador.android.model.workorder.ItemCategory;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderCategories;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderController extends DbController {

	public WorkOrderController(Context context) {
		super(context);
	}

	/**
	 * Synchronizing on this instance keeps two saves through the same controller from interleaving
	 * the delete and save steps of updateWorkOrder.
	 */
	public synchronized void saveWorkOrder(WorkOrder workOrder) {
		updateWorkOrder(workOrder);
	}

	public WorkOrder getWorkOrder(String workOrderId) {
		return dbService.getResultById(WorkOrder.class, "workOrderId",
				workOrderId);
	}

	private WorkOrderCategories getWorkOrderCategory(String workOrderCategoryId) {
		return dbService.getResultById(WorkOrderCategories.class,
				"workOrderCategoryId", workOrderCategoryId);
	}

	public ItemCategory getWorkOrderItemCategory(String debitChartofAccId) {
		return dbService.getResultById(ItemCategory.class,
				"debitChartOfAccountId", debitChartofAccId);
	}

	public DBAWOEmployee getEmployeesForDBA(String dbaId) {
		return dbService.getResultById(DBAWOEmployee.class, "dBAId", dbaId);
	}

	public Item getItem(String itemId) {
		return dbService.getResultById(Item.class, "itemId", itemId);
	}

	private synchronized void saveWorkOrderCategory(
			WorkOrderCategories workOrderCategories) {
		dbService.save(workOrderCategories);
	}

	private synchronized void saveItemCategory(ItemCategory itemCategory) {
		dbService.save(itemCategory);
	}

	private synchronized void saveDBAEmployees(DBAWOEmployee dbaWithEmployees) {
		dbService.save(dbaWithEmployees);
	}

	/**
	 * Deleting before saving leaves one stored row per workOrderId instead of adding a second one.
	 */
	private void updateWorkOrder(WorkOrder workOrder) {
		WorkOrder dbWorkOrder = getWorkOrder(workOrder.workOrderId);
		if (dbWorkOrder != null) {
			dbService.deleteObject(dbWorkOrder);
		}
		dbService.save(workOrder);
	}

	/**
	 * Deletes every stored row with the id, including duplicates; a null or empty result deletes
	 * nothing.
	 */
	public void deleteWorkOrder(WorkOrder workOrder) {
		List<WorkOrder> storedWorkOrders = dbService.getResultsById(
				WorkOrder.class, "workOrderId", workOrder.workOrderId);
		if (storedWorkOrders != null && storedWorkOrders.size() > 0) {
			for (WorkOrder storedWorkOrder : storedWorkOrders) {
				dbService.deleteObject(storedWorkOrder);
			}
		}
	}

	/**
	 * Example: stored {A}, incoming {A changed, B} saves only B, and A keeps its stored values.
	 */
	public void saveWoCategories(List<WorkOrderCategories> woCategoriesList) {
		for (WorkOrderCategories woCategory : woCategoriesList) {
			WorkOrderCategories dbCategory = getWorkOrderCategory(woCategory.workOrderCategoryId);
			if (dbCategory == null) {
				saveWorkOrderCategory(woCategory);
			}
		}
	}

	/**
	 * Items are keyed by debitChartOfAccountId, so a second item with the same account id is
	 * skipped.
	 */
	public void saveItemCategories(List<ItemCategory> itemCategoryList) {
		for (ItemCategory itemCategory : itemCategoryList) {
			ItemCategory dbItemCategory = getWorkOrderItemCategory(itemCategory.debitChartOfAccountId);
			if (dbItemCategory == null) {
				saveItemCategory(itemCategory);
			}
		}
	}

	/**
	 * Keyed by dBAId; a DBA that is already stored keeps its old employee list.
	 */
	public void saveDBAWithEmployees(List<DBAWOEmployee> dbaWithEmployeesList) {
		for (DBAWOEmployee dbaWithEmployees : dbaWithEmployeesList) {
			DBAWOEmployee dba = getEmployeesForDBA(dbaWithEmployees.dBAId);
			if (dba == null) {
				saveDBAEmployees(dbaWithEmployees);
			}
		}
	}

	public List<WorkOrderCategories> getAllWorkOrderCategories() {
		return dbService.getResults(WorkOrderCategories.class);
	}

	public List<ItemCategory> getAllItemCategories() {
		return dbService.getResults(ItemCategory.class);
	}

	public List<DBAWOEmployee> getDBAWithEmployees() {
		return dbService.getResults(DBAWOEmployee.class);
	}

	public List<WorkOrder> getAllWorkOrders() {
		return dbService.getResults(WorkOrder.class);
	}

	public void deleteAllWorkOrders() {
		dbService.delete(WorkOrder.class);
	}

	public void deleteAllWorkOrdersCategories() {
		dbService.delete(WorkOrderCategories.class);
	}

	public void deleteAllItemCategories() {
		dbService.delete(ItemCategory.class);
	}

	/**
	 * Keeps orders with the given status and leaves out any whose submission is in progress.
	 */
	public List<WorkOrder> getAllWorkOrders(int workOrderStatusId) {
		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		List<WorkOrder> allWO = getAllWorkOrders();
		for (WorkOrder wo : allWO) {
			if (wo.workOrderStatusId == workOrderStatusId
					&& !wo.isSubmissionInProgress) {
				workOrders.add(wo);
			}
		}
		return workOrders;
	}
}
