/*
 * Receives a multipart upload for one user and stores each file part in MongoDB GridFS, tagged
 * with the user id in its metadata. Commons FileUpload reads the request as a stream, so parts are
 * handled in the order they arrive, and plain form fields are skipped. The method returns null on
 * success. An upload or I/O failure returns the exception message instead of throwing.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.security.rest.UploadRS;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsOperations;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UploadRSImpl implements UploadRS {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private GridFsOperations gridFs;

    @Override
    public String sign(String userId, HttpServletRequest request) {
        logger.info(userId);

        ServletFileUpload upload = new ServletFileUpload();
        // 设置字符集
        upload.setHeaderEncoding("UTF-8");
        try {
            // 遍历上传的文件
            FileItemIterator fileIterator = upload.getItemIterator(request);
            while (fileIterator.hasNext()) {
                FileItemStream item = fileIterator.next();

                if (item.isFormField()) {
                    // ignore form field
                } else {
                    // 删除这个用户原始的文件
                    gridFs.delete(new Query().addCriteria(Criteria.where("metadata.userId").is(userId)));

                    String contentType = item.getContentType();
                    logger.info(contentType);
                    String name = item.getName();
                    logger.info(name);
                    // With the streaming API, a part's stream must be read before the iterator
                    // moves on; store reads it fully into GridFS.
                    InputStream in = item.openStream();
                    DBObject meta = new BasicDBObject();
                    // This userId key is what UserRSImpl.getUserSign later queries as
                    // metadata.userId.
                    meta.put("userId", userId);

                    gridFs.store(in, name, contentType, meta);
                }
            }

        } catch (FileUploadException e) {
            logger.debug(e.getMessage(), e);
            logger.error(e.getMessage());
            return e.getMessage();
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            logger.error(e.getMessage());
            return e.getMessage();
        }

        return null;
    }

}
