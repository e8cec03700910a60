package com.norvevo.ius.controller;

import org.springframework.stereotype.Controller;

/**
 * <p>通用api控制层的注册：请求地址不加前缀</p>
 */
@Controller
public class TransAction extends SuperTransAction {
}
