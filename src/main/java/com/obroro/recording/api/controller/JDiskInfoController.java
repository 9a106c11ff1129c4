package com.obroro.recording.api.controller;

import com.obroro.recording.api.dtos.JDiskInfoDto;
import com.obroro.recording.api.entities.JDiskInfo;
import com.obroro.recording.api.response.JResponse;
import com.obroro.recording.api.services.impl.JDiskInfoService;

import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/disk")
@CrossOrigin(origins = "*")
public class JDiskInfoController {

    @Autowired
    private JDiskInfoService service;

    /**
     * Este método faz a leitura dos discos interno e externo
     * @return JResponse<JDiskInfoDto>
     */
    @GetMapping
    public ResponseEntity<JResponse<JDiskInfoDto>> getInfoDisk() {

        JDiskInfo diskInfoInternal = service.getDiskInfoInternal();
        JDiskInfo diskInfoExternal = service.getDiskInfoExternal();

        JResponse<JDiskInfoDto> response = new JResponse<>();
        response.setData(new JDiskInfoDto(diskInfoInternal, diskInfoExternal));

        return ResponseEntity.ok(response);
    }

    /**
     * Este método inicia a limpeza do disco.
     * @return Map<String, String>
     */
    @GetMapping("/clear/start")
    public ResponseEntity<Map<String, String>> clearDiskStart(@RequestParam(value = "print", required = false) Boolean print) {

        System.out.println("CLEAR START - PRINT (" + print + ")");

        service.cleanDisk(print);

        Map<String, String> map = new HashMap<>();
        map.put("status", "START_CLEAR_SUCCESS");

        return ResponseEntity.ok(map);
    }

    /**
     * Este método interrompe a limpeza do disco.
     * @return Map<String, String>
     */
    @GetMapping("/clear/stop")
    public ResponseEntity<Map<String, String>> clearDiskStop() {

        service.stopClear();

        Map<String, String> map = new HashMap<>();
        map.put("status", "STOP_CLEAR_SUCCESS");

        return ResponseEntity.ok(map);
    }

    /**
     * Este método retorna o status da limpeza do disco.
     * @return Map<String, String>
     */
    @GetMapping("/clear/status")
    public ResponseEntity<Map<String, String>> statusRunning() {

        Map<String, String> response = new HashMap<>();
        response.put("running", service.isRunning() + "");

        return ResponseEntity.ok(response);
    }

    /**
     * Este método define se a rotina de limpeza imprime logs.
     * @return Map<String, String>
     */
    @ApiOperation(value = "This method is used only development to see routine clear backup.",
            hidden = true)
    @PostMapping("/clear/log")
    public ResponseEntity<Map<String, String>> setStatusLog(@RequestParam(value = "print", required = true) Boolean print) {

        Map<String, String> response = new HashMap<>();
        service.setPrintLog(print);
        response.put("status", "UPDATE PRINT LOGGED SUCCESS");


        return ResponseEntity.ok(response);
    }


    /**
     * Este método valida se o caminho informado é um arquivo existente.
     * @return Map<String, String>
     */
    @GetMapping("/file")
    public ResponseEntity<Map<String, String>> statusFile (@RequestParam(value = "file", required = true) String file) {

        Map<String, String> response = new HashMap<>();
        response.put("file", file);
        response.put("isFile", service.isFile(file) + "");


        return ResponseEntity.ok(response);
    }
}
