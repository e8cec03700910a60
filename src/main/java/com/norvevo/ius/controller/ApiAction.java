package com.norvevo.ius.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * <p>restful接口的注册：请求地址前缀/api</p>
 */
@Controller
@RequestMapping("/api")
public class ApiAction extends SuperApiAction {
}
