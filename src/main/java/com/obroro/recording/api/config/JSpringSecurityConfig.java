/*
 * Configures Spring Security for the API: CSRF is off, the login, refresh-token and log POSTs and
 * all OPTIONS requests are open, and every other request needs authentication. Three filters are
 * added: JCorsFilter before channel processing, a bearer-token filter that fills the security
 * context, and a request logger after pre-authentication. The token filter first looks the token
 * up as a stored public access token and grants ROLE_TOKEN; otherwise it asks the auth server to
 * validate it and grants the user's roles. The logger reads whatever authentication the token
 * filter left in the context.
 */
package com.obroro.recording.api.config;

import com.obroro.apphostauthclient.EModule;
import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.apphostauthclient.JUser;
import com.obroro.recording.api.entities.JPublicAccessToken;
import com.obroro.recording.api.services.IPublicAccessTokenService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.filter.OncePerRequestFilter;

import retrofit2.Response;

/**
 * Classe responsável pelas configurações do Spring Security
 */
@Configuration
@EnableWebSecurity
public class JSpringSecurityConfig extends WebSecurityConfigurerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSpringSecurityConfig.class);

    @Autowired
    private JAuthenticationService authService;

    @Autowired
    private IPublicAccessTokenService publicAccessTokenService;

    /**
     * Define as configurações do Spring Security
     *
     * @param httpSecurity HTTP Request
     * @throws Exception Erro genérico de segurança
     */
    @Override
    protected void configure(HttpSecurity httpSecurity) throws Exception {

        //@formatter:off
        httpSecurity.csrf().disable().authorizeRequests()
                .antMatchers(HttpMethod.POST, "/api/v1/login", "/api/v1/refresh-token",
                        "/api/v1/log/{packageName:.+}" ).permitAll()


                .antMatchers(HttpMethod.OPTIONS).permitAll()
                .anyRequest().authenticated()
                .and() // @formatter:on
                .addFilterBefore(new JCorsFilter(), ChannelProcessingFilter.class)
                .addFilterBefore(new JWTAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class)
                .addFilterAfter(new JRequestLogger(), AbstractPreAuthenticatedProcessingFilter.class);
    }

    /**
     * Treats any path not starting with "api" as static, so such paths skip token handling; e.g.
     * "index.html" is static, while "api/v1/x" and "apidocs" are not.
     */
    private boolean isStaticResource(String url) {

        // @formatter:off
        return !(url.startsWith("api")); // @formatter:on

    }

    /**
     * Classe utilizada para criar um filtro HTTP para tratamento do token.
     */
    private class JWTAuthenticationFilter extends GenericFilterBean {

        /**
         * Lida com o token Bearer recebido nas requisições.
         *
         * @param servletRequest  ServletRequest
         * @param servletResponse ServletResponse
         * @param filterChain     FilterChain
         */
        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
                throws IOException, ServletException {

            // Clears the context first, so a request without a valid token reaches the
            // authorization rules unauthenticated instead of carrying an earlier authentication.
            SecurityContextHolder.getContext().setAuthentication(null);

            //Obtem o token da requisição recebida
            HttpServletRequest req = (HttpServletRequest) servletRequest;
            HttpServletResponse res = (HttpServletResponse) servletResponse;

            // Strips the context path and its slash, e.g. URI "/app/api/v1/config" with context
            // path "/app" gives "api/v1/config".
            String targetURL = req.getRequestURI().replace(req.getContextPath() + "/", "");

            if (!isStaticResource(targetURL)) {

                // Paths that begin with "api" but not "api/" end here with 404 and never reach the
                // rest of the chain.
                if (!targetURL.startsWith("api/")) {

                    res.setStatus(HttpStatus.NOT_FOUND.value());
                    return;
                }

                // Without a non-empty Authorization header no authentication is set and the
                // request continues anonymous.
                String token = req.getHeader("Authorization");

                if (token != null && !token.isEmpty()) {

                    // Removes every occurrence of "Bearer ", so a raw token sent without the
                    // prefix is handled the same way.
                    token = token.replaceAll("Bearer ", "");

                    Optional<JPublicAccessToken> find = publicAccessTokenService.findByValue(token);
                    // A stored token passes when it is visible or its expiration date is still in
                    // the future; any other token, stored or not, goes to the auth server.
                    if (find.isPresent() && (find.get().getVisible() || find.get().getExpirationDate().after(new Date()))) {

                        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
                        authorities.add(new SimpleGrantedAuthority("ROLE_TOKEN"));

                        // The token's name becomes the principal, so JRequestLogger, which only
                        // reads JUser principals, logs these requests as anonymousUser.
                        Authentication authentication = new UsernamePasswordAuthenticationToken(find.get().getName(),
                                null, authorities);

                        // Assim, o usuário é reconhecido na aplicação e pode acessar os locais autorizados
                        SecurityContextHolder.getContext().setAuthentication(authentication);

                    } else {

                        // Remote validation for the FLUX_LREC module; on an unsuccessful call
                        // Retrofit's body() is null, so no authentication is set.
                        Response<JUser> auth = authService.validateToken(token, EModule.FLUX_LREC.name());

                        JUser user = auth.body();

                        // Users with a null or empty role list stay unauthenticated and are left
                        // to the authorization rules.
                        if (user != null && user.getUserRole() != null && !user.getUserRole().isEmpty()) {


                            List<SimpleGrantedAuthority> authorities = user.getUserRole().stream()
                                    .map(role -> new SimpleGrantedAuthority(role.name())).collect(Collectors.toList());

                            // Only the first role is checked: ROLE_NO_ACCESS in first position
                            // throws BadCredentialsException out of doFilter, and the chain is not
                            // continued.
                            if (authorities.get(0).getAuthority().equalsIgnoreCase("ROLE_NO_ACCESS")) {
                                throw new BadCredentialsException("Esse usuário não tem permissão para acessar essa página.");
                            }

                            // The JUser itself is the principal, which is what lets JRequestLogger
                            // log the username.
                            Authentication authentication = new UsernamePasswordAuthenticationToken(user, null,
                                    authorities);

                            // Assim, o usuário é reconhecido na aplicação e pode acessar os locais autorizados
                            SecurityContextHolder.getContext().setAuthentication(authentication);

                        }
                    }
                }
            }

            // Reached by every request not answered with 404 or rejected above, authenticated or
            // not; access decisions are left to the rules in configure.
            filterChain.doFilter(servletRequest, servletResponse);


        }
    }


    /**
     * Logs at trace level, after the rest of the chain has finished, the method, URL, query, user,
     * status and duration of each request.
     */
    private class JRequestLogger extends OncePerRequestFilter {
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                throws ServletException, IOException {

            // Taken before the chain runs, so the duration covers all downstream processing.
            long startTime = System.currentTimeMillis();

            filterChain.doFilter(request, response);

            // Only the last four digits of the start millis are printed as a short tag, e.g.
            // 1700000012345 gives [2345].
            StringBuffer reqInfo = new StringBuffer()
                    .append("[").append(startTime % 10000).append("] ").append(request.getMethod())
                    .append(" ").append(request.getRequestURL());

            String queryString = request.getQueryString();
            if (queryString != null) {
                reqInfo.append("?").append(queryString);
            }

            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            String username = "anonymousUser";

            // Exact class match: only JUser principals give a username, while token principals and
            // subclasses stay anonymousUser.
            if (auth != null && auth.getPrincipal().getClass() == JUser.class) {
                JUser user = (JUser) auth.getPrincipal();
                username = user.getUsername();
            }

            reqInfo.append(", principalName=").append(username);
            long duration = System.currentTimeMillis() - startTime;

            LOGGER.trace(reqInfo + ": returned status=" + response.getStatus() + " in " + duration + "ms");
        }
    }
}
