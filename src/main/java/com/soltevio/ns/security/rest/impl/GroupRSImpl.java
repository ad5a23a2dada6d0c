/*
 * REST endpoints for groups. Create, read, update and delete pass through to the group repository.
 * Membership is stored on the user side, as UserInGroup entries keyed by group id in each user's
 * joinedGroups list. Adding and removing members both load the listed users, edit that list in
 * memory, and write the whole list back with one DataChange per user that actually changed.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.utils.MongoDbUtils;
import com.soltevio.ns.security.model.Group;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.model.UserInGroup;
import com.soltevio.ns.security.repository.GroupRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.GroupRS;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GroupRSImpl implements GroupRS {

    @Autowired
    GroupRepository _groupRp;

    @Autowired
    UserRepository  _userRp;

    @Override
    public Group create(@RequestBody Group unit) {
        return _groupRp.insert(unit);
    }

    @Override
    public void update(@RequestBody DataChange change) {
        _groupRp.update(change);
    }
    
    /**
     * Skips a user who already holds an entry for groupId, so calling this again for the same
     * group adds no second entry and triggers no write for that user.
     */
    @Override
    public void addMembers(String groupId, String[] userIds) {
        Iterable<User> tarUsers = _userRp.findAll(Arrays.asList(userIds));
        
        for (User tarUser : tarUsers) {
            boolean exists = false;
            List<UserInGroup> lstUIG = tarUser.getJoinedGroups(); 
            for (int i = 0; i < lstUIG.size(); i++) {
                UserInGroup uig = lstUIG.get(i);
                if (uig.getGroupId().equals(groupId)) {
                    exists = true;
                    break;
                }
            }
            // Only users who gained an entry are written. The update replaces joinedGroups with
            // the whole modified list, not just the new element.
            if (!exists) {
                UserInGroup ug = new UserInGroup();
                ug.setGroupId(groupId);
                lstUIG.add(ug);
                _userRp.update(DataChange.newChanages(tarUser.getId()).set("joinedGroups", lstUIG));
            }
        }
        
    }

    @Override
    public void removeMembers(String groupId, String[] userIds) {
        Iterable<User> tarUsers = _userRp.findAll(Arrays.asList(userIds));
        
        for (User tarUser : tarUsers) {
            boolean exists = false;
            List<UserInGroup> lstUIG = tarUser.getJoinedGroups(); 
            // Removes every entry for groupId, not only the first, so a list holding the same
            // group twice ends up with none.
            for (int i = 0; i < lstUIG.size(); i++) {
                UserInGroup uig = lstUIG.get(i);
                if (uig.getGroupId().equals(groupId)) {
                    exists = true;
                    lstUIG.remove(i);
                    // Steps the index back because the list shifted left after the removal. For
                    // [g1, g1, g2] with groupId g1, index 0 is removed twice in a row, then g2 is
                    // checked at index 0 and kept.
                    i--;
                }
            }
            // Users who held no entry for the group are left untouched, and no update is sent for
            // them.
            if (!exists) {
                continue;
            }
            _userRp.update(DataChange.newChanages(tarUser.getId()).set("joinedGroups", lstUIG));
        }
        
        
    }

    @Override
    public void delete(String id) {
        _groupRp.delete(id);
    }

    @Override
    public boolean exists(String id) {
        return _groupRp.exists(id);
    }

    @Override
    public Group get(String id, @RequestParam(value = "fields", required = false) String[] fields) {
        return _groupRp.findOne(id, fields);
    }

    @Override
    public List<Group> findAll(@RequestParam(value = "fields", required = false) String[] fields) {
        return _groupRp.findAll(fields);
    }

    /**
     * Paging values are passed as given; only sort is converted, from string arrays into the
     * repository's sort form.
     */
    @Override
    public QueryResult<Group> queryAll(@RequestParam(value = "start", required = true) int start,
                    @RequestParam(value = "limit", required = true) int limit,
                    @RequestParam(value = "sort", required = false) String[][] sorts,
                    @RequestParam(value = "fields", required = false) String[] fields) {
        return _groupRp.findAll(start, limit, fields, MongoDbUtils.parseSortArrays(sorts));
    }

}
