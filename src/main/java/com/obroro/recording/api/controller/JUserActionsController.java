/*
 * Exposes HTTP endpoints under api/v1/actions that read a paged, filtered list of user action
 * records and record a new action. Both endpoints hand their work to IUserActionsService. If that
 * call throws, the exception is logged and the client gets an empty 400 response. The read path
 * builds a page request sorted by "date", with a page size taken from configuration. It also turns
 * the action text into an EActions constant and passes the other optional filters through
 * unchanged.
 */
package com.obroro.recording.api.controller;

import com.obroro.recording.api.dtos.JUserActionsDto;
import com.obroro.recording.api.entities.JUserActions;
import com.obroro.recording.api.enums.EActions;
import com.obroro.recording.api.services.IUserActionsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/actions")
@CrossOrigin(origins = "*")
public class JUserActionsController {

    /**
     * Read from the recording.page.size property, so every read returns pages of this size and
     * callers choose only the page number.
     */
    @Value("${recording.page.size}")
    private int pageSize;

    @Autowired
    private IUserActionsService userActionsService;
    private static final Logger log = LoggerFactory.getLogger(JUserActionsController.class);

    /**
     * Every filter is optional and reaches the service as null when absent; pageNumber defaults to
     * 0 and direction to DESC.
     */
    @GetMapping
    public ResponseEntity<Page<JUserActions>> readUserActions(@RequestParam(
            value = "initialDate", required = false) Long initialDate, @RequestParam(value = "finalDate", required = false) Long finalDate,
                                                              @RequestParam(value = "username", required = false) String username,
                                                              @RequestParam(value = "action", required = false) String action,
                                                              @RequestParam(value = "linkedId", required = false) String linkedId,
                                                              @RequestParam(value = "pageNumber", defaultValue = "0") int pageNumber,
                                                              @RequestParam(value = "direction", required = false, defaultValue = "DESC") String direction) {



        // direction is upper-cased first, so "asc" gives ASC. Sort.Direction.valueOf throws
        // IllegalArgumentException for any other word, and this call sits before the try block, so
        // such an exception is not turned into the 400 response below.
        PageRequest pageRequest = PageRequest.of(pageNumber, pageSize, Sort.Direction.valueOf(direction.toUpperCase()), "date");
        Page<JUserActions> resultPage = null;

        try{
            // EActions.getEnum yields null for a missing or unmatched name, so an unknown action
            // string reaches the service as a null filter instead of failing.
            resultPage = userActionsService.readByFilters(initialDate, finalDate, username, EActions.getEnum(action), linkedId, pageRequest);
            return ResponseEntity.ok(resultPage);
        }catch (Exception ex){
            // Any failure from the service is logged with its stack trace under an empty message
            // and answered with 400 and no body.
            log.error("", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }


    }

    @PostMapping
    public ResponseEntity<String> createUserAction(@RequestBody JUserActionsDto userActionDto){

        try{
            // The action arrives already bound to an EActions constant from the JSON body; success
            // is 200 with an empty body.
            userActionsService.createUserAction(userActionDto.getUsername(), userActionDto.getAction(), userActionDto.getLinkedId());
            return new ResponseEntity<>(HttpStatus.OK);
        }catch (Exception ex){
            log.error("", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

    }
}
