/*
 * Reads auth-users.properties once per instance, so users and issued tokens live only in that
 * instance's maps. A login issues 24 random bytes as 48 hex characters. validateToken never reads
 * its module argument, and getUsersAdminByModules returns every ROLE_ADMIN user whatever modules
 * it is given.
 */
package com.obroro.apphostauthclient;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * STAND-IN do serviço de autenticação do fabricante. Os usuários vêm de auth-users.properties
 * (nome=senha;papéis;e-mail); o login confere a senha e emite um token aleatório guardado em
 * memória, que validateToken reconhece. Falhas respondem 401.
 */
public class JAuthenticationService {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, JUser> users = new HashMap<>();
    private final Map<String, JUser> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    JAuthenticationService(String server) {
        Properties file = new Properties();
        try (InputStream in = JAuthenticationService.class.getResourceAsStream("/auth-users.properties")) {
            if (in == null) {
                throw new IOException("missing");
            }
            file.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("auth-users.properties not found for the sign-in stand-in of " + server, e);
        }
        for (String name : file.stringPropertyNames()) {
            String[] fields = file.getProperty(name).split(";", -1);
            List<ERole> roles = Arrays.stream(fields[1].split(",")).map(String::trim).map(ERole::valueOf)
                    .collect(Collectors.toList());
            passwords.put(name, fields[0]);
            users.put(name, new JUser(name, fields[2], roles));
        }
    }

    public Response<JLoginResponse> login(JLogin login) throws IOException {
        JUser user = users.get(login.getUsername());
        if (user == null || !passwords.get(login.getUsername()).equals(login.getPassword())) {
            return unauthorized();
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user);
        return Response.success(new JLoginResponse(user, new JToken(token.toString())));
    }

    public Response<JUser> validateToken(String token, String module) throws IOException {
        JUser user = token == null ? null : tokens.get(token);
        return user == null ? unauthorized() : Response.success(user);
    }

    public Response<List<JUser>> getUsersAdminByModules(List<String> modules) throws IOException {
        List<JUser> admins = new ArrayList<>();
        for (JUser user : users.values()) {
            if (user.getUserRole().contains(ERole.ROLE_ADMIN)) {
                admins.add(user);
            }
        }
        return Response.success(admins);
    }

    private static <T> Response<T> unauthorized() {
        return Response.error(401, ResponseBody.create(MediaType.parse("text/plain"), "Unauthorized"));
    }
}
