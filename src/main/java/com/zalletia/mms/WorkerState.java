/*
 * Package-private enum marking a worker as IDLE or RUNNING.
 */
package com.zalletia.mms;

enum WorkerState{
	IDLE,RUNNING
}
