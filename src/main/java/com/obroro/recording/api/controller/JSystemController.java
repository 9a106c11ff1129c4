/*
 * Returns the build version and build number, injected from the build.version and build.number
 * properties, as one string, and prints them once at construction.
 */
package com.obroro.recording.api.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/system")
@CrossOrigin(origins = "*")
public class JSystemController {
	
	private final static Logger log = LoggerFactory.getLogger(JSystemController.class);
	
	@Value("${build.version}")
	private String version = "1.1.1";
	
	@Value("${build.number}")
	private String buildNumber = "37";
	
	public JSystemController() {
		System.out.println("\n\nVersion Recording - " + this.version + "."  +this.buildNumber);
        System.out.println("\n");
	}
	
    @GetMapping("/version")
    public ResponseEntity<String> getVersion() {
        try {
        	log.info("Flux recording version:" + this.version + "."  +this.buildNumber);
            // If the literal placeholder text was injected, the build number is blanked for this
            // and later calls, giving e.g. "1.1.1-".
            if (this.buildNumber.equals("${build.number}"))
            	this.buildNumber = "";
            return ResponseEntity.ok(this.version + "-"  +this.buildNumber);
        } catch (Exception e) {
            // Any failure still answers with status 200 and a fixed message.
            return ResponseEntity.ok("Erro ao buscar versão!");
        }
    }
}
