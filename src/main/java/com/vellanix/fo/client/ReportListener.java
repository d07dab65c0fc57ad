/*
 * Callback for FIX 4.4 execution reports and order cancel rejects, one method each.
 */
package com.vellanix.fo.client;

import quickfix.fix44.ExecutionReport;
import quickfix.fix44.OrderCancelReject;

public interface ReportListener {

	void receiveExecutionReport(ExecutionReport inReport);

	void receiveCancelReject(OrderCancelReject inReject);
}
