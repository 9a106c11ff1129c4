package com.obroro.recording.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Classe principal usada para iniciar a aplicação Flux Lrec por meio do Spring
 */
@SpringBootApplication
@EnableScheduling
public class JApplication {

	/**
	 * Método principal que inicia a aplicação
	 * @param args argumentos da linha de comando repassados ao Spring
	 */
	public static void main(String[] args) {
		SpringApplication.run(JApplication.class, args);
	}
}
