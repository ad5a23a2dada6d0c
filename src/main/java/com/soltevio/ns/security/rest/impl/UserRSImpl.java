/*
 * REST endpoints for users. Passwords pass through PasswordHelper before storage: create, update
 * and changePassword each hash the plain text using the user id, and write the resulting hash and
 * salt together. delete refuses to remove the logged-in user. Lookups filter on parentId or on the
 * groupId inside joinedGroups. getUserSign streams back the file that UploadRSImpl stored in
 * GridFS for a user.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.commons.rs.controller.RestException;
import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.ErrorResult;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.utils.MongoDbUtils;
import com.soltevio.ns.commons.utils.PasswordHelper;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.UserRS;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsOperations;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserRSImpl implements UserRS {

    @Autowired
    UserRepository _userRp;
    @Autowired
    GridFsOperations gridFs;

    @Override
    public User create(@RequestBody User user) {
        PasswordHelper helper = new PasswordHelper();

        // The hash takes the user id as an input. The id in the request body must therefore be the
        // one the user is stored under, or changePassword, which hashes with the stored id, will
        // not match.
        PasswordHelper.Encrypt enc = helper.encryptPassword(user.getId(), user.getPassword());

        user.setPassword(enc.getEncryptPassword());
        user.setSalt(enc.getSalt());
        user.getRoleIds();
        user.getOther();
        return _userRp.insert(user);
    }

    @Override
    public void update(@RequestBody DataChange change) {

        Map<String, DataChange.ChangeItem> changeItems = change.getItems();

        // Only a password item needs special handling; all other items go to the repository as
        // sent.
        if (changeItems.containsKey("password")) {
            DataChange.ChangeItem ci = changeItems.get("password");
            // The password item must be a set operation and non-empty. Spring's Assert throws
            // IllegalArgumentException otherwise, before anything is written.
            Assert.isTrue(ci.getType().equals(DataChange.DataChangeType.set), "只能为password属性设置新的值，不能执行其他操作");
            String pwd = (String) ci.getValue();

            Assert.hasLength(pwd, "密码不能为空");

            // The stored user is loaded to get its id for hashing; an unknown id fails the
            // assertion below.
            User user = _userRp.findOne(change.getId());
            Assert.notNull(user, "要更新的用户不存在");

            PasswordHelper helper = new PasswordHelper();

            PasswordHelper.Encrypt enc = helper.encryptPassword(user.getId(), pwd);

            user.setPassword(enc.getEncryptPassword());
            user.setSalt(enc.getSalt());

            // Rewrites the same change item in place with the hash and adds a salt item, so one
            // repository update writes both. A change carrying only a new password goes on holding
            // password=hash and salt=newSalt.
            ci.setValue(user.getPassword());
            change.set("salt", user.getSalt());
        }

        _userRp.update(change);
    }

    @Override
    public void changePassword(String oldPwd, String newPwd) {
        Subject subject = SecurityUtils.getSubject();

        // Reloads the user by the principal's id, so the check below uses the hash and salt
        // currently stored rather than the copy held as principal.
        User u = _userRp.findOne(((User) subject.getPrincipal()).getId());

        PasswordHelper helper = new PasswordHelper();
        // The old password is checked against the stored salt and hash. On a match a fresh salt
        // and hash are written. Otherwise Shiro's IncorrectCredentialsException is thrown and
        // nothing changes.
        if (helper.isCorrectPassword(u.getId(), new PasswordHelper.Encrypt(u.getSalt(), u.getPassword()), oldPwd)) {
            DataChange change = new DataChange(u.getId());

            PasswordHelper.Encrypt enc = helper.encryptPassword(u.getId(), newPwd);

            change.set("password", enc.getEncryptPassword());
            change.set("salt", enc.getSalt());

            _userRp.update(change);
        } else {
            throw new IncorrectCredentialsException("密码错误");
        }
    }

    @Override
    public void delete(String id) {
        Subject subject = SecurityUtils.getSubject();
        User u = (User) subject.getPrincipal();
        
        // Compares the target id with the logged-in user's id. Deleting oneself raises a
        // RestException; any other id goes to the repository.
        if (u.getId().equals(id)) {
            throw new RestException(ErrorResult.UNDEFINED_ERROR, "不能删除自己");
        }
        
        _userRp.delete(id);
    }

    @Override
    public boolean exists(String id) {
        return _userRp.exists(id);
    }

    @Override
    public User get(@RequestParam("userId") String id, @RequestParam(value = "fields", required = false) String[] fields) {
        return _userRp.findOne(id, fields);
    }

    @Override
    public List<User> findByParentId(String parentId,
                    @RequestParam(value = "fields", required = false) String[] fields) {
        return _userRp.find(Query.query(Criteria.where("parentId").is(parentId)), fields);
    }
    
    @Override
    public List<User> findByGroupId(String groupId, String[] fields){
        // Matches users with any joinedGroups entry for this groupId, the same entries that
        // GroupRSImpl.addMembers writes.
        return _userRp.find(Query.query(Criteria.where("joinedGroups.groupId").is(groupId)), fields);
    }

    @Override
    public List<User> findAll(@RequestParam(value = "fields", required = false) String[] fields) {
        return _userRp.findAll(fields);
    }

    @Override
    public QueryResult<User> queryAll(@RequestParam(value = "start", required = true) int start,
                    @RequestParam(value = "limit", required = true) int limit,
                    @RequestParam(value = "sort", required = false) String[][] sorts,
                    @RequestParam(value = "fields", required = false) String[] fields) {
        return _userRp.findAll(start, limit, fields, MongoDbUtils.parseSortArrays(sorts));
    }

    @Override
    public void getUserSign(@RequestParam("userId") String id, HttpServletResponse response) throws IOException {
        // Looks the file up by the metadata.userId tag that UploadRSImpl writes. Only one file is
        // sent even if several match.
        GridFSDBFile file = gridFs.findOne(new Query().addCriteria(Criteria.where("metadata.userId").is(id)));
        if (file == null) {
            // A missing file gives a 404 with no body, and nothing is written to the output
            // stream.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        OutputStream os = response.getOutputStream();
        try {
            // headers must be set before the body is written
            response.setContentType(file.getContentType());
            response.setContentLength((int) file.getLength());
            file.writeTo(os);
            os.flush();
        } finally {
            // Closing in finally releases the stream even when writeTo fails partway.
            if (os != null) {
                os.close();
            }
        }

    }
}
