/*
 * Builds one per-request chain of statistics records and formats each record as a single
 * tab-separated log line. Calling next() creates the following record on demand, with the same
 * timestamp and a link back to its predecessor. Most getters inherit an unset value from the
 * predecessor and then store it in this record. The id and extAttr are never inherited.
 */
package com.weibo.api.util.statlog;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class LogRecord implements Serializable{
	
	private static final long serialVersionUID = -83420574637978159L;
	
	/**
	 * Date column format, with second precision.
	 */
	static final String pattern="yyyy-MM-dd HH:mm:ss";
	
	private String id;//api接口ID
	private String ip;//访问者的客户端IP
	private Long uid;//访问者UID 
	private Integer source;//接入源代码(appkey)
	private Integer opType;//资源操作类型
	private Integer opResult;//操作结果
	private String targetId;//操作的目标ID，如微博ID、用户ID
	private Long targetOwnerId;//操作的目标拥有者ID，如微博的作者ID
	private ExtAttr extAttr;
	private Date date;
	/**
	 * Links for the chain: next is set only by next(), and previous is used only for inheriting
	 * field values.
	 */
	private LogRecord next;
	private LogRecord previous;
	
	/**
	 * Creates a chain head stamped with the current time and with no predecessor.
	 */
	public LogRecord(){
		this(null,null);
	}
	
	/**
	 * A null date means the current time, so the head record and every record after it share one
	 * timestamp.
	 */
	LogRecord(Date date,LogRecord previous){
		this.previous=previous;
		this.date=date==null?new Date():date;
		// Always non-null, so toString can call extAttr.toString() without a check.
		extAttr=new ExtAttr();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The lookup recurses back through previous until it finds a set value. It then stores that
	 * value in ip, so changes made to a predecessor after the first call are not seen here. The
	 * other inheriting getters work the same way.
	 */
	public String getIp() {
		if(ip==null&&previous!=null){
			ip=previous.getIp();
		}
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Long getUid() {
		if(uid==null&&previous!=null){
			uid=previous.getUid();
		}
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public Integer getSource() {
		if(source==null&&previous!=null){
			source=previous.getSource();
		}
		return source;
	}

	public void setSource(Integer source) {
		this.source = source;
	}

	public Integer getOpType() {
		if(opType==null&&previous!=null){
			opType=previous.getOpType();
		}
		return opType;
	}

	public void setOpType(Integer opType) {
		this.opType = opType;
	}

	public Integer getOpResult() {
		if(opResult==null&&previous!=null){
			opResult=previous.getOpResult();
		}
		return opResult;
	}

	public void setOpResult(Integer opResult) {
		this.opResult = opResult;
	}

	public String getTargetId() {
		if(targetId==null&&previous!=null){
			targetId=previous.getTargetId();
		}
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public Long getTargetOwnerId() {
		if(targetOwnerId==null&&previous!=null){
			targetOwnerId=previous.getTargetOwnerId();
		}
		return targetOwnerId;
	}

	public void setTargetOwnerId(Long targetOwnerId) {
		this.targetOwnerId = targetOwnerId;
	}

	public ExtAttr getExtAttr() {
		return extAttr;
	}

	/**
	 * Columns are date, ip, uid, id, source, opType, opResult, targetId, targetOwnerId and
	 * extAttr. The ip and id are passed without convert, so a null in either prints as the text
	 * null.
	 */
	@Override
	public String toString() {
		return String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
				DateFormatUtils.format(date,pattern),
				getIp(),
				convert(getUid()),
				getId(),
				convert(getSource()),
				convert(getOpType()),
				convert(getOpResult()),
				convert(getTargetId()),
				convert(getTargetOwnerId()),
				extAttr.toString());
	}
	
	
	private static String convert(Object o){
		return o==null?"":o.toString();
	}

	/**
	 * This is true only after next() has been called on this record.
	 */
	public boolean hasNext() {
		return next!=null;
	}
	
	/**
	 * Repeated calls return the same successor, so the chain grows by at most one record per call.
	 */
	public LogRecord next(){
		if(next==null){
			next=new LogRecord(this.date, this);
		}
		return next;
	}
	

}
