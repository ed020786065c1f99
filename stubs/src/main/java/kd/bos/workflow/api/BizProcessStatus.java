// Stand-in for the Kingdee Cosmic platform's BizProcessStatus: the state of a bill's running workflow process
// (one per running wf_processinstance record of the bill); the code only counts them.
package kd.bos.workflow.api;

public class BizProcessStatus {
}
