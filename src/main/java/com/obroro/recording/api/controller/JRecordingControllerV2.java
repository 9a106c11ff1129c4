package com.obroro.recording.api.controller;

import com.obroro.recording.api.dtos.JPage;
import com.obroro.recording.api.dtos.JRecordingDto;
import com.obroro.recording.api.dtos.JSessionRecordingDto;
import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.response.JResponse;
import com.obroro.recording.api.services.IRecordingService;
import com.obroro.recording.api.services.impl.JDiskInfoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * v2 controller. Adds a multi-linkedId filter, file verification, byte-range streaming and
 * attachment download on top of the v1 search.
 */
@RestController
@RequestMapping("api/v2/recordings")
@CrossOrigin(origins = "*")
public class JRecordingControllerV2 {

	@Autowired
	private IRecordingService recordingService;

	@Autowired
	private JDiskInfoService diskInfoService;

	/**
	 * Spring injects a proxy here that resolves to the current request's response on every call.
	 */
	@Autowired
	private HttpServletResponse response;

	/**
	 * Number of protocols per page, also echoed back as the page size.
	 */
	@Value("${recording.page.size}")
	private int pageSize;

	/**
	 * Root directory that resolveRecordingFile confines every served path to.
	 */
	@Value("${recording.path}")
	private String recordingPath;

	private static final Logger log = LoggerFactory.getLogger(JRecordingControllerV2.class);

	/**
	 * 
	 * Gets all tickets by sessions with pagination considering the given filters.
	 * 
	 * @param initialDate OPTIONAL - Start date for filtering tickets.
	 * @param finalDate   OPTIONAL - Final date for filtering tickets.
	 * @param linkedId    OPTIONAL - Session linkedId.
	 * @param linkedIds   OPTIONAL - Comma-separated session linkedIds.
	 * @param source      OPTIONAL - Caller of a session.
	 * @param destination OPTIONAL - Recipient of a session.
	 * @param byExtension OPTIONAL - Comma-separated extensions to filter by.
	 * @param type        OPTIONAL - Calling type of a session.
	 * @param trunk       OPTIONAL - Trunk used in a session.
	 * @param accountCode OPTIONAL - Account code used in a session.
	 * @param route       OPTIONAL - Route used in a session.
	 * @param pag         OPTIONAL - The page to be displayed.
	 * @param dir         OPTIONAL - The sort direction.
	 * @return A list with all found tickets considering the given filters by
	 *         pagination.
	 */
	@GetMapping("/sessions")
	public ResponseEntity<JResponse<JPage>> readBySessions(
			@RequestParam(value = "initialDate", required = false) Long initialDate,
			@RequestParam(value = "finalDate", required = false) Long finalDate,
			@RequestParam(value = "linkedId", required = false) String linkedId,
			@RequestParam(value = "linkedIds", required = false) String linkedIds,
			@RequestParam(value = "source", required = false) String source,
			@RequestParam(value = "destination", required = false) String destination,
			@RequestParam(value = "byExtension", required = false) String byExtension,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "trunk", required = false) String trunk,
			@RequestParam(value = "accountCode", required = false) String accountCode,
			@RequestParam(value = "route", required = false) String route,
			@RequestParam(value = "pag", defaultValue = "0") int pag,
			@RequestParam(value = "dir", defaultValue = "DESC") String dir) {

		Date iDate = null;
		Date fDate = null;

		// The explicit range applies only when both bounds are given.
		if ((initialDate != null) && (finalDate != null)) {
			iDate = new Date(initialDate);
			fDate = new Date(finalDate);
		} else if (linkedId == null || linkedId.isEmpty()) {
			// With no full range and no linkedId, the window runs from midnight of the last
			// record's day, or today, up to today at 23:59:59. Only linkedId suppresses this, not
			// linkedIds.
			Calendar date = Calendar.getInstance();
			if(recordingService.readDateFromLastRecord() != null)
				date.setTime(recordingService.readDateFromLastRecord());

			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);
			iDate = date.getTime();

			// A fresh Calendar means the end is always today, even when the start comes from an
			// earlier last-record day.
			date = Calendar.getInstance();
			date.set(Calendar.HOUR_OF_DAY, 23);
			date.set(Calendar.MINUTE, 59);
			date.set(Calendar.SECOND, 59);
			fDate = date.getTime();
		}

		List<String> listExtension = null;

		// "a,,b," splits to ["a","","b"]. An empty parameter gives [""].
		if (byExtension != null) {
			listExtension = new ArrayList<>();
			listExtension.addAll(Arrays.asList(byExtension.split(",")));
		}

		List<String> protocolos = null;

		// Same split rules as byExtension. The list is passed as the extra protocol filter.
		if (linkedIds != null) {
			protocolos = new ArrayList<>();
			protocolos.addAll(Arrays.asList(linkedIds.split(",")));
		}

		// Only ASC or DESC, case-insensitive, are accepted. Anything else throws.
		PageRequest pageRequest = PageRequest.of(pag, pageSize, Sort.Direction.valueOf(dir.toUpperCase()),
				"linked_id");

		log.info(
				"Searching tickets by filters:\ncallDate between {} and {}.\nlinkedId: {}\npage: {}\norder by: {}\ndirection: {}",
				iDate, fDate, linkedId, pag, dir.toUpperCase());

		Page<String> page = recordingService.readProtocolsWithPage(iDate, fDate, linkedId, protocolos, source,
				destination, listExtension, type, trunk, accountCode, route, pageRequest);

		List<JCdr> cdrs = null;

		// Avoids the ticket query for an empty page.
		if (!page.getContent().isEmpty()) {
			cdrs = recordingService.readSessionsByProtocols(page.getContent());
		}

		// Keeps the protocol order of the page.
		Map<String, JSessionRecordingDto> map = new LinkedHashMap<>();

		// Initializes a map of session dtos to each found protocol.
		for (String protocol : page.getContent()) {
			map.put(protocol, new JSessionRecordingDto(protocol));
		}

		if (cdrs != null) {
			// Adds each corresponding ticket to its session.
			for (JCdr cdr : cdrs) {
				JRecordingDto ticketDto = cdrToRecordingDto(cdr);
				// Every ticket's linkedId must be a key of this page's map.
				map.get(ticketDto.getLinkedId()).addRecordingDtoOnList(ticketDto);
			}

			// Sorts by sequence in ascending order the tickets list in each session.
			CompareTicketsBySequence cs = new CompareTicketsBySequence();

			for (Map.Entry<String, JSessionRecordingDto> entry : map.entrySet()) {
				JSessionRecordingDto value = entry.getValue();
				Collections.sort(value.getRecordings(), cs);
			}
		}

		// Creates a JPAge
		JPage jPage = new JPage();
		jPage.setContent(map.values());
		jPage.setTotalPages(page.getTotalPages());
		jPage.setTotalElements(page.getTotalElements());
		// Counts sessions, not tickets.
		jPage.setNumberOfElements(map.values().size());
		jPage.setSize(this.pageSize);
		jPage.setNumber(pag);
		jPage.setErrors("");

		JResponse<JPage> response = new JResponse<>();
		response.setData(jPage);
		return ResponseEntity.ok(response);
	}

	/**
	 * 
	 * Verifies the recording file of the given recording on disk.
	 * 
	 * @param body The recording to be verified.
	 * @return The verified recording, or the list of errors.
	 */
	@PostMapping("/file/valid")
	public ResponseEntity<JResponse<JRecordingDto>> cdrValid(@RequestBody JRecordingDto body) {
		// Validation problems are returned in the errors list with HTTP 200, never as an error
		// status.
		List<String> errors = new ArrayList<>();
		
		log.info("Searching file valid :\nfile {}.", body);
		
		JResponse<JRecordingDto> response = new JResponse<>();
		
		if(body == null || body.getRecordingFile() == null) {
			
			if (body == null) {
				errors.add("Body can't be null");
			}
			if (body.getRecordingFile() == null) {
				errors.add("RecordinFile can't be null");
			}

			if (body == null) {
				errors.add("id can't be null");
			}
			
			response.setErrors(errors);
			return ResponseEntity.ok(response);
		}
		
		// A null result from the disk check is reported as an internal error, still with 200.
		JCdr cdrResp = diskInfoService.verifyRecordingFile(this.recordingDtoToCdr(body));
		if(cdrResp == null) {
			errors.add("Error internal");
			response.setErrors(errors);
			return ResponseEntity.ok(response);
		}
		JRecordingDto recordingDto = this.cdrToRecordingDto(cdrResp);
		response.setData(recordingDto);
		return ResponseEntity.ok(response);
	}

	/**
	 * 
	 * Reads a recording file on disk and writes it to the http response.
	 * 
	 * @param year          The file year.
	 * @param month         The file month.
	 * @param day           The file day.
	 * @param recordingFile The file name.
	 */
	@SuppressWarnings("deprecation")
	@GetMapping("/file/{year}/{month}/{day}/{recordingFile:.+}")
	public void readRecordingFile(@PathVariable("year") String year, @PathVariable("month") String month,
			@PathVariable("day") String day, @PathVariable("recordingFile") String recordingFile) {

		log.info("Searching recording file: {}", recordingFile);

		try {
			File file = resolveRecordingFile(year, month, day, recordingFile);

			if (file != null && file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					IOUtils.copy(in, response.getOutputStream());
					response.flushBuffer();
				}
			} else {
				log.info("Recording file not found: {}", recordingFile);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}

		} catch (IOException ex) {
			log.error("Error writing file to output stream. Filename '{}'. {}", recordingFile, ex);
		}
	}

	/**
	 * 
	 * Command to listen to the streaming audio recording.
	 * 
	 * @param year          The file year.
	 * @param month         The file month.
	 * @param day           The file day.
	 * @param recordingFile The file name.
	 * @param rangeString   The requested byte range.
	 * @return The audio content as partial content.
	 */
	@GetMapping("/stream/{year}/{month}/{day}/{recordingFile:.+}")
	public ResponseEntity<byte[]> getStreamByRecordingFile(@PathVariable("year") String year,
			@PathVariable("month") String month, @PathVariable("day") String day,
			@PathVariable("recordingFile") String recordingFile, @RequestHeader("range") String rangeString) {

		log.info("Searching recording file: {}", recordingFile);

		// The range header is required. "bytes=100-" starts at 100 and "bytes=100-199" also ends at
		// 199. A non-numeric start or end throws NumberFormatException.
		String[] range = rangeString.replace("bytes=", "").split("-");
		long rangeInit = Long.valueOf(range[0]);

		HttpHeaders headers = new HttpHeaders();

		try {

			File file = resolveRecordingFile(year, month, day, recordingFile);

			byte[] resourceInByteArray;

			if (file != null && file.exists()) {
				// The whole file is read into memory, and the requested part of it is sent, up to the
				// requested end or the file's end.
				resourceInByteArray = FileUtils.readFileToByteArray(file);
				int rangeEnd = range.length > 1 ? (int) Math.min(Long.valueOf(range[1]) + 1, resourceInByteArray.length)
						: resourceInByteArray.length;
				resourceInByteArray = Arrays.copyOfRange(resourceInByteArray, (int) rangeInit, rangeEnd);

				headers.add("Content-Type", "audio/mpeg");
				headers.add("Content-Length", "" + resourceInByteArray.length);
				headers.add("Accept-Ranges", "bytes");
				// Example: a 1000-byte file with "bytes=0-" gives "bytes 0-999/1000".
				headers.add("Content-Range", "bytes " + rangeInit + "-" + (rangeInit + resourceInByteArray.length - 1)
						+ "/" + file.length());

				return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).headers(headers).body(resourceInByteArray);
			}
			// A missing or rejected file gives 404 with an empty body.
			return ResponseEntity.status(HttpStatus.NOT_FOUND).headers(headers).body(null);
		} catch (IOException ex) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).headers(headers).body(null);
		}
	}

	/**
	 * 
	 * Command to remotely download a recording file.
	 * 
	 * @param year          The file year.
	 * @param month         The file month.
	 * @param day           The file day.
	 * @param recordingFile The file name.
	 */
	@GetMapping("/download/{year}/{month}/{day}/{recordingFile:.+}")
	public void downloadByRecordingFile(@PathVariable("year") String year, @PathVariable("month") String month,
			@PathVariable("day") String day, @PathVariable("recordingFile") String recordingFile) {

		log.info("Searching recording file: {}", recordingFile);

		try {
			File file = resolveRecordingFile(year, month, day, recordingFile);

			if (file != null && file.exists()) {
				try (InputStream targetStream = new FileInputStream(file)) {
					response.setContentType("application/x-msdownload");
					response.setHeader("Content-Length", "" + file.length());
					// The file name is taken from the path variable as given.
					response.setHeader("Content-Disposition", "attachment; filename=" + recordingFile);
					org.apache.tomcat.util.http.fileupload.IOUtils.copy(targetStream, response.getOutputStream());
				}
			} else {
				// Here a missing file gives 404, unlike readRecordingFile's 400.
				response.setStatus(HttpStatus.NOT_FOUND.value());
			}

		} catch (FileNotFoundException ex) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		} catch (IOException ex) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			// Logged through java.util.logging under the v1 controller's class name.
			java.util.logging.Logger.getLogger(JRecordingController.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Returns null for malformed paths and for any path that normalizes outside recordingPath or
	 * onto it. Path.startsWith matches whole name elements.
	 */
	private File resolveRecordingFile(String year, String month, String day, String recordingFile) {
		try {
			Path base = Paths.get(recordingPath + "/").toAbsolutePath().normalize();
			Path path = Paths.get(recordingPath + "/" + year + "/" + month + "/" + day + "/" + recordingFile)
					.toAbsolutePath().normalize();
			return path.startsWith(base) && !path.equals(base) ? path.toFile() : null;
		} catch (InvalidPathException ex) {
			return null;
		}
	}

	/**
	 * Inverse of cdrToRecordingDto. The epoch-millisecond date becomes a Date.
	 */
	private JCdr recordingDtoToCdr(JRecordingDto recordingDto) {
		JCdr cdr = new JCdr();

		cdr.setId(recordingDto.getId());
		cdr.setLinkedId(recordingDto.getLinkedId());
		cdr.setDate(new Date(recordingDto.getDate()));
		cdr.setSource(recordingDto.getSource());
		cdr.setDestination(recordingDto.getDestination());
		cdr.setType(recordingDto.getType());
		cdr.setStatus(recordingDto.getStatus());
		cdr.setDuration(recordingDto.getDuration());
		cdr.setInfo(recordingDto.getInfo());
		cdr.setSequence(recordingDto.getSequence());
		cdr.setTrunk(recordingDto.getTrunk());
		cdr.setAccountCode(recordingDto.getAccountCode());
		cdr.setRecordingFile(recordingDto.getRecordingFile());
		cdr.setStatusFile(recordingDto.getStatusFile());
		cdr.setRoute(recordingDto.getRoute());

		return cdr;
	}

	/**
	 * 
	 * Parses a cdr entity to a JRecordingDto.
	 * 
	 * @param cdr JCdr entity to be parsed.
	 * @return JRecordingDto.
	 */
	private JRecordingDto cdrToRecordingDto(JCdr cdr) {

		// Field-by-field copy. cdr.getDate() must be non-null.
		JRecordingDto recordingDto = new JRecordingDto();

		recordingDto.setId(cdr.getId());
		recordingDto.setLinkedId(cdr.getLinkedId());
		recordingDto.setDate(cdr.getDate().getTime());
		recordingDto.setSource(cdr.getSource());
		recordingDto.setDestination(cdr.getDestination());
		recordingDto.setType(cdr.getType());
		recordingDto.setStatus(cdr.getStatus());
		recordingDto.setDuration(cdr.getDuration());
		recordingDto.setInfo(cdr.getInfo());
		recordingDto.setSequence(cdr.getSequence());
		recordingDto.setTrunk(cdr.getTrunk());
		recordingDto.setAccountCode(cdr.getAccountCode());
		recordingDto.setRecordingFile(cdr.getRecordingFile());
		recordingDto.setStatusFile(cdr.getStatusFile());
		recordingDto.setRoute(cdr.getRoute());

		return recordingDto;
	}

	/**
	 * 
	 * Compares two JRecordingDtos.
	 *
	 */
	public class CompareTicketsBySequence implements Comparator<JRecordingDto> {

		@Override
		public int compare(JRecordingDto o1, JRecordingDto o2) {
			// Ascending by sequence. Every ticket needs a non-null sequence.
			return o1.getSequence().compareTo(o2.getSequence());
		}
	}
}
