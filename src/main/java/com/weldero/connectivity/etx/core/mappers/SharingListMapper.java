/*
 * Declares the MyBatis statements for sharing lists and their members. Lists are loaded by id, or
 * by Query with a matching count. Member entries are keyed by list id plus user id and email, and
 * each carries a view-only flag.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SharingList;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SharingListMapper {

	int insertSharingList(SharingList data);
	int updateSharingList(SharingList data);
	void deleteSharingList(ETXID id);
	/**
	 * Returns null when no list has that id.
	 */
	SharingList loadById(ETXID id);
	List<SharingList> load(Query query);
	int count(Query query);
	int insertUser(@Param("listId") ETXID listId, @Param("userId") ETXID userId, @Param("email") String email,
			@Param("viewOnly") boolean viewOnly); 
	int updateUser (@Param("listId") ETXID listId, @Param("userId") ETXID userId, @Param("email") String email,
			@Param("viewOnly") boolean viewOnly);
	void deleteUser(@Param("listId") ETXID listId, @Param("userId") ETXID userId, @Param("email") String email);
	void deleteUsers(ETXID listId);
    List<ShareUser> loadUsers(ETXID listId);
}
