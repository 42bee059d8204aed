package cn.lorsatix.entity;

import java.util.Map;

import org.json.JSONException;

/**
 * Flow fields are all kept as strings. parse reads nothing from the JSON and toMap returns null,
 * so only the setters fill this object.
 */
public class Flow extends BaseInfoEntity {
	private String flowId;
	private String uFlowId;
	private String uStepId;
	private String flowName;
	private String flowNumber;
	private String status;

	@Override
	public Map<String, String> toMap() {
		return null;
	}
	
	@Override  
    public void parse(String json) throws JSONException {
		
	}

	/**
	 * @return the flowId
	 */
	public String getFlowId() {
		return flowId;
	}

	/**
	 * @param flowId
	 *            the flowId to set
	 */
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	/**
	 * @return the uFlowId
	 */
	public String getuFlowId() {
		return uFlowId;
	}

	/**
	 * @param uFlowId
	 *            the uFlowId to set
	 */
	public void setuFlowId(String uFlowId) {
		this.uFlowId = uFlowId;
	}

	/**
	 * @return the uStepId
	 */
	public String getuStepId() {
		return uStepId;
	}

	/**
	 * @param uStepId
	 *            the uStepId to set
	 */
	public void setuStepId(String uStepId) {
		this.uStepId = uStepId;
	}

	/**
	 * @return the flowName
	 */
	public String getFlowName() {
		return flowName;
	}

	/**
	 * @param flowName
	 *            the flowName to set
	 */
	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	/**
	 * @return the flowNumber
	 */
	public String getFlowNumber() {
		return flowNumber;
	}

	/**
	 * @param flowNumber
	 *            the flowNumber to set
	 */
	public void setFlowNumber(String flowNumber) {
		this.flowNumber = flowNumber;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "Flow [flowId=" + flowId + ", uFlowId=" + uFlowId + ", uStepId="
				+ uStepId + ", flowName=" + flowName + ", flowNumber="
				+ flowNumber + ", status=" + status + "]";
	}

}
