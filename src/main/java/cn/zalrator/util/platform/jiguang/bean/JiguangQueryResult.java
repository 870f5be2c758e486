/*
 * Serializable page of IM users: the total, the page's start offset and count, and the users list,
 * which stays null until set.
 */
package cn.zalrator.util.platform.jiguang.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 极光IM分页查询结果
 */
public class JiguangQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer total;

	private Integer start;

	private Integer count;

	/**
	 * Elements are JiguangIMUser, which is also Serializable, so the page serializes when the list
	 * implementation does.
	 */
	private List<JiguangIMUser> users;

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public List<JiguangIMUser> getUsers() {
		return users;
	}

	public void setUsers(List<JiguangIMUser> users) {
		this.users = users;
	}
}
