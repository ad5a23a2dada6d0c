/*
 * Seeds the security store at startup by making sure a user with id "admin" exists, creating one
 * with fixed default fields if it does not. The listener receives every refresh event, but the
 * executed flag limits seeding to the first one this bean sees.
 */
package com.soltevio.ns.security.data;

import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.repository.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public final class SecurityData implements ApplicationListener<ContextRefreshedEvent> {

    private final static Logger logger = LoggerFactory.getLogger(SecurityData.class);
    public static final String ID_ADMIN = "admin";

    @Autowired
    private UserRepository _rpUser;

    private boolean executed = false;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // ContextRefreshedEvent can arrive more than once, for example when a context is refreshed
        // again or when child contexts publish their own events. The flag stops seeding from
        // repeating.
        if (executed == false) {
            logger.info("--------------------Initialize Security Data--------------------");
            initData();
            executed = true;
            logger.info("--------------------Initialize Security Data OK--------------------");
        }
    }

    private void initData() {
        // The check is by id only. An existing admin record is left untouched, so its password and
        // status are never reset here.
        if (_rpUser.exists(ID_ADMIN) == false) {
            User user = new User();
            user.setId(ID_ADMIN);
            user.setName(ID_ADMIN);
            user.setNick(ID_ADMIN);
            user.setSalt("123456");
            user.setPassword("92a0e146f94c7ea32bd7e088c8eb1278");
            user.setGender(User.Gender.未知);
            user.setEmail("admin@company.example");
            user.setStatus(User.AccountStatus.Enable);

            logger.info(ID_ADMIN + "还不存在，创建一个默认的" + ID_ADMIN);
            _rpUser.insert(user);
        }
    }
}
