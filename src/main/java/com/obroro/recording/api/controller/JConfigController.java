/*
 * REST endpoints under api/v1/config that read and save the configuration through IConfigService,
 * plus a hidden endpoint that triggers a test e-mail through JDiskInfoService. The handlers only
 * log, delegate and wrap the result.
 */
package com.obroro.recording.api.controller;

import com.obroro.recording.api.dtos.JConfigDto;
import com.obroro.recording.api.services.IConfigService;
import com.obroro.recording.api.services.impl.JDiskInfoService;

import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/config")
@CrossOrigin(origins = "*")
public class JConfigController {

    @Autowired
    private IConfigService service;

    @Autowired
    private JDiskInfoService diskInfoService;

    /**
     * Este método faz a leitura da configuração.
     *
     * @return JConfigDto
     */
    @GetMapping
    public ResponseEntity<JConfigDto> read() {
        log.info("Searching config cdr");

        // A null configuration answers 400 with an empty body rather than 404.
        JConfigDto config = service.read();
        if (config != null) {
            return ResponseEntity.ok(config);
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * Este método salva a configuração.
     *
     * @param configDto JConfigDto
     * @return String
     */
    @PostMapping
    public ResponseEntity<String> save(@Valid @RequestBody JConfigDto configDto) {

        log.info("Searching lastId");
        // @Valid checks the body before this runs, so invalid DTOs never reach the service; errors
        // from save surface only as exceptions, since the reply text is fixed.
        service.save(configDto);

        return ResponseEntity.ok("CONFIG_SAVED_WITH_SUCCESS");
    }

    /**
     * Este método faz o teste de envio de e-mail
     *
     * @return String
     */
    @ApiOperation(value = "This method is used only development to send test email.",
            hidden = true)
    @PostMapping("/email/send")
    public ResponseEntity<String> sendEmailTest() {

        log.info("Searching lastId");
        // The reply is a fixed text and does not report whether the test e-mail was actually sent.
        diskInfoService.sendEmailTestes();

        return ResponseEntity.ok("SEND EMAIL TEST");
    }

    private static final Logger log = LoggerFactory.getLogger(JConfigController.class);
}
