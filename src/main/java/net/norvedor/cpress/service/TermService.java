/*
 * Registers an empty Spring service bean that declares no fields or methods.
 */
package net.norvedor.cpress.service;

import org.springframework.stereotype.Service;

@Service
public class TermService {

}
