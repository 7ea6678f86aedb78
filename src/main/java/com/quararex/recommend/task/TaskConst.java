/*
 * Integer task types each task stores in nTaskType and returns under "tasktype", letting callbacks
 * tell which task reported; values run 101 to 112, all distinct.
 */
package com.quararex.recommend.task;

public class TaskConst {

	public final static int TASKTYPE_GETAPPNAMELIST = 101;
	public final static int TASKTYPE_GETAPPLIST = 102;
	public final static int TASKTYPE_GETAPPDETAIL = 103;
	public final static int TASKTYPE_DOWNLOADAPKFILE = 104;
	public final static int TASKTYPE_GETAPPICON = 105;
	public final static int TASKTYPE_LOADAPPLIST = 106;
	public final static int TASKTYPE_GETSCNSHOTIMAGE = 107;
	public final static int TASKTYPE_GETNOTIFYCONTENT = 108;
	public final static int TASKTYPE_UPLOADAPPINFO=109;
	public final static int TASKTYPE_UPLOADLOG=110;	
	public final static int TASKTYPE_SAVEAPPTODB=111;
	public final static int TASKTYPE_UPDATEAPPICON=112;
}
