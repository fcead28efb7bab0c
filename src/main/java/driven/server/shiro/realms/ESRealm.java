/*
 * A Shiro realm that signs users in with a username and password checked against user records
 * fetched through UserClient, then grants them roles. Authentication looks the user up by name and
 * rejects unknown, deactivated or wrong-password accounts. On success it stores the User object as
 * the principal. Authorization later reads that same User back from the principal collection by
 * type to grant the USER role, plus ADMIN for admin users. Authorization therefore depends on
 * authentication having stored a User principal first.
 */
package driven.server.shiro.realms;

import com.google.inject.Inject;

import driven.common.datamodel.entity.UserValidator;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.UserClient;
import driven.management.entity.User;
import driven.server.interceptor.SessionType;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class ESRealm extends AuthorizingRealm {

    public static final String DRIVEN_REALM = "driven.local";

    /**
     * Built once in the constructor and used for every login lookup.
     */
    final UserClient userClient;

    @Inject
    public ESRealm( ESClientProvider clientProvider ){
        this.userClient = new UserClient( clientProvider );
        // Limits this realm to UsernamePasswordToken, which is what keeps the unchecked cast in
        // doGetAuthenticationInfo valid.
        setAuthenticationTokenClass( UsernamePasswordToken.class );
        setName( DRIVEN_REALM );
    }

    /**
     * Builds authentication info object
     */

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo( AuthenticationToken aToken ) throws AuthenticationException {
        UsernamePasswordToken token = (UsernamePasswordToken) aToken;

        User user = userClient.named( token.getUsername() );

        if( user.isEmpty() )
            throw new UnknownAccountException();

        // Comparing against Boolean.TRUE treats a null deactivated flag as an active account.
        if( Boolean.TRUE.equals( user.getDeactivated() ) )
            throw new DisabledAccountException();

        if( !UserValidator.validatePassword( user, String.valueOf( token.getPassword() ) ) ) {
            throw new IncorrectCredentialsException();
        }

        // The User becomes the principal that doGetAuthorizationInfo finds by type. The
        // credentials are the submitted password itself; the real password check is
        // validatePassword above.
        return new SimpleAuthenticationInfo( user, token.getPassword(), getName() );
    }

    /**
     * Builds authorization info object (roles) for given user.
     */

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo( PrincipalCollection principals ) {
        SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

        // if no authenticated principal, bail
        User user = (User) principals.oneByType( User.class );

        // With no User principal the result carries no roles at all.
        if( user != null ) {
            result.addRole( SessionType.USER.name() );

            if( user.getIsAdmin() )
                result.addRole( SessionType.ADMIN.name() );
        }

        return result;
    }
}
